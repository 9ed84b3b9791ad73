// Stand-in for the billing library, which can't be had here (names as this build calls them):
// the library handle, from which each activity makes its client. It answers unpaid: "inapp" is
// supported and nothing is purchased, unless a test's own call says otherwise.
package e.a.a.a;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class m {

    /** Called back when the client is ready for requests. */
    public interface c_2 {
        void a(h ready);
    }

    final Set<String> purchased = new HashSet<>();
    boolean supported = true;

    public static a c(Activity activity, m library) {
        return new a(activity, library);
    }

    /** For tests only: the store reports this SKU as purchased from now on. */
    public void markPurchased(String sku) {
        purchased.add(sku);
    }

    /** For tests only: the store reports in-app billing as unsupported. */
    public void makeUnsupported() {
        supported = false;
    }
}
