// Stand-in for the billing library's ready state, which can't be had here.
package e.a.a.a;

public class h {
    h() {
    }
}
