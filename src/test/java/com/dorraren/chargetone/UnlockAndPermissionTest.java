/*
 * Robolectric tests for MainActivity's storage-permission flow and its in-app unlock, driven
 * through its preference items. Each test builds a fresh activity and calls each item's click
 * listener directly. It then checks enabled states, dialog and toast texts, started intents and
 * the ad view's visibility. The billing handle m, taken from the application, holds the purchased
 * set and the supported flag that the client a and the inventory w read, so tests call
 * markPurchased or makeUnsupported on it first. Helpers that read the last request or the latest
 * dialog need the matching click to come first.
 */
package com.dorraren.chargetone;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import e.a.a.a.m;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class UnlockAndPermissionTest {

    private static final String SKU = "com.example.chargetone.unlock";
    /**
     * markPurchased and makeUnsupported change this handle's state, which a.p and w.a read when
     * they answer.
     */
    private final m billing = ((ChargeTone) RuntimeEnvironment.getApplication()).getLibraryHandle();
    private MainActivity activity;

    @Before
    public void start() {
        // setup() creates, starts and resumes the activity, so its preference screen and listeners
        // exist before any test step.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Preference item(String key) {
        return activity.findPreference(key);
    }

    private void click(String key) {
        // Calls the listener itself instead of performing a click. It throws NullPointerException
        // if the key has no preference or the preference has no listener.
        item(key).getOnPreferenceClickListener().onPreferenceClick(item(key));
    }

    /** Clicks the storage item and OK in its dialog; returns the dialog's text. */
    private String clickStorageItem() {
        click("pref_external_storage_permission");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The text is read before OK is pressed, because pressing OK dismisses the dialog.
        String text = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the OK handler posted, such as the permission
        // request, before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private void answerPermission(int result) {
        // Returns null if nothing was requested yet, and then the next line throws, so a storage
        // click must come first.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3359829, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Passes the result back the way the system would, with the same request code and
        // permission array.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    private boolean unlocked() {
        // The custom target item's enabled state is used as the sign that the unlock is active.
        return item("pref_custom_target_value").isEnabled();
    }

    @Test
    public void storagePermissionIsExplainedAskedAndGranted() {
        assertEquals(activity.getString(R.string.tone_storage_permission_explain), clickStorageItem());
        // The permission is granted in the shadow before the callback, so a permission check made
        // during the callback sees it as held.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertFalse(item("pref_external_storage_permission").isEnabled());
    }

    @Test
    public void refusalAsksAgainUntilPermanentThenPointsToSettings() {
        // With rationale true, a denial counts as one that can be asked again. The item stays
        // enabled, and the next click explains and asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        clickStorageItem();
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertTrue(item("pref_external_storage_permission").isEnabled());
        assertEquals(activity.getString(R.string.tone_storage_permission_explain), clickStorageItem());

        // A denial with rationale false is Android's "don't ask again" state. After it, the dialog
        // shows the manual text and its OK opens this app's details settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.tone_storage_permission_explain_manual), clickStorageItem());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dorraren.chargetone", settings.getDataString());
    }

    /** Taps unlock and returns from the store's purchase screen; false when no flow started. */
    private boolean purchase() {
        click("in_app_purchase_key");
        // Null when the click started nothing for a result, as happens when billing is
        // unsupported.
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        if (flow == null) {
            return false;
        }
        assertEquals(SKU, flow.intent.getStringExtra("sku"));
        assertEquals("inapp", flow.intent.getStringExtra("type"));
        // a.p runs the purchase callback only for RESULT_OK with the SKU in the handle's purchased
        // set. So purchase() can return true while nothing is unlocked.
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_OK, null);
        return true;
    }

    @Test
    public void unpaidPurchaseUnlocksNothing() {
        assertTrue(purchase());
        assertFalse(unlocked());
        assertTrue(item("in_app_purchase_key").isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void paidPurchaseUnlocksAndThanks() {
        billing.markPurchased(SKU);
        assertTrue(purchase());
        assertTrue(unlocked());
        assertFalse(item("in_app_purchase_key").isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(activity.getString(R.string.unlock_thankyou), ShadowToast.getTextOfLatestToast());
        // Unlocking also brings up the storage explanation dialog.
        assertEquals(activity.getString(R.string.tone_storage_permission_explain),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void restoreUnlocksAPaidPurchase() {
        // The first restore, with nothing marked, leaves the lock on. The second, after marking,
        // unlocks, because each restore loads the inventory again.
        click("in_app_restore_key");
        assertFalse(unlocked());
        billing.markPurchased(SKU);
        click("in_app_restore_key");
        assertTrue(unlocked());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void unsupportedBillingSaysSoAndStartsNoFlow() {
        // After this, w reports "inapp" as unsupported, so the restore click meets an unsupported
        // result and the purchase click starts no flow.
        billing.makeUnsupported();
        click("in_app_restore_key");
        assertFalse(purchase());
        assertEquals(activity.getString(R.string.billing_unsupported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customTargetLevelRetitlesTheToneAndResetsTracking() {
        billing.markPurchased(SKU);
        click("in_app_restore_key");
        // 50 is stored so that a reset of the tracked level can be seen.
        activity.getSharedPreferences("ChargeTonePrefs", Context.MODE_PRIVATE).edit().putInt("battery_reached_level", 50).commit();
        // The preferences hold their change listeners weakly; a collection must not drop the activity's.
        for (WeakReference<Object> probe = new WeakReference<>(new Object()); probe.get() != null; ) {
            System.gc();
        }
        TargetLevelPreference level = (TargetLevelPreference) item("pref_custom_target_value");
        level.performClick(activity.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) level.getDialog();
        ((SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setProgress(79);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone at 80% battery", item("pref_tone_when_custom_target_type").getTitle().toString());
        // The default of 0 keeps a missing key apart from both the seeded 50 and the expected
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, activity.getSharedPreferences("ChargeTonePrefs", Context.MODE_PRIVATE).getInt("battery_reached_level", 0));
    }
}
