// Stand-in for the billing library's purchase inventory, which can't be had here (names as this
// build calls them): it reports what the handle m holds.
package e.a.a.a;

import java.util.Collections;
import java.util.Set;

public class w {

    /** Receives the result of a load. */
    public interface a {
        void a(c_2 result);
    }

    /** A load request; d() asks for all purchases. */
    public static class d_2 {
        private boolean purchases;

        public static d_2 b() {
            return new d_2();
        }

        public d_2 d() {
            purchases = true;
            return this;
        }
    }

    /** The result of a load. */
    public static class c_2 {
        private final boolean supported;
        private final Set<String> purchased;

        c_2(boolean supported, Set<String> purchased) {
            this.supported = supported;
            this.purchased = purchased;
        }

        public b_2 l(String type) {
            return new b_2(supported && "inapp".equals(type), purchased);
        }
    }

    /** One product type's result: b tells whether it is supported. */
    public static class b_2 {
        public final boolean b;
        private final Set<String> purchased;

        b_2(boolean b, Set<String> purchased) {
            this.b = b;
            this.purchased = purchased;
        }

        public boolean c(String sku) {
            return purchased.contains(sku);
        }
    }

    private final m library;

    w(m library) {
        this.library = library;
    }

    public void a(d_2 request, a listener) {
        listener.a(new c_2(library.supported, request.purchases ? library.purchased : Collections.emptySet()));
    }
}
