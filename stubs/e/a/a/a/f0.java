// Stand-in for the billing library's purchase, which can't be had here.
package e.a.a.a;

public class f0 {
    f0() {
    }
}
