// Stand-in for the billing library's callback, which can't be had here: a(result) on success.
package e.a.a.a;

public abstract class r<T> {
    public abstract void a(T result);
}
