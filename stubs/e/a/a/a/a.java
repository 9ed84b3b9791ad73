// Stand-in for the billing library's client, which can't be had here (names as this build calls
// them). The purchase flow starts the store's purchase screen for a result, which comes back
// through p(); it completes only a purchase that the handle m reports.
package e.a.a.a;

import android.app.Activity;
import android.content.Intent;

public class a {

    private static final String ACTION_PURCHASE = "e.a.a.a.PURCHASE";
    static final int PURCHASE_REQUEST = 7411;

    private final Activity activity;
    private final m library;
    private boolean connected;
    private String pendingSku;
    private r<f0> pendingCallback;

    a(Activity activity, m library) {
        this.activity = activity;
        this.library = library;
    }

    /** Starts the connection. */
    public void e() {
        connected = true;
    }

    /** Stops the connection. */
    public void g() {
        connected = false;
        pendingCallback = null;
    }

    /** Calls the listener back once connected. */
    public void h(m.c_2 listener) {
        if (connected) {
            listener.a(new h());
        }
    }

    /** The purchase inventory. */
    public w d() {
        return new w(library);
    }

    /** Runs the purchase flow of the SKU. */
    public void r(String type, String sku, String payload, r<f0> callback) {
        pendingSku = sku;
        pendingCallback = callback;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("type", type).putExtra("sku", sku),
                PURCHASE_REQUEST);
    }

    /** Takes an activity result; true when it was the purchase flow's. */
    public boolean p(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST || pendingCallback == null) {
            return false;
        }
        r<f0> callback = pendingCallback;
        pendingCallback = null;
        if (resultCode == Activity.RESULT_OK && library.purchased.contains(pendingSku)) {
            callback.a(new f0());
        }
        return true;
    }
}
