/*
 * Lets the user choose, for each of six tone list preferences, the default sound, a system
 * notification sound or an audio file. Each choice is stored as a uri, type and summary string in
 * the private "ChargeTonePrefs" file. Changing a list opens a picker with a request code that
 * encodes which list changed and which source was chosen; onActivityResult decodes that code,
 * writes system picks directly and queues user files as a ToneCopyTask on the main executor. A
 * billing flow, re-run on every resume, either unlocks a premium category and hides the ad view or
 * sets up ads. onCreate must run first: it builds the billing client, the preference fields, the
 * editor shared by the listeners, and the executor.
 */
package com.dorraren.chargetone;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.dorraren.chargetone.util.Utils;

import e.a.a.a.a;
import e.a.a.a.f0;
import e.a.a.a.h;
import e.a.a.a.m;
import e.a.a.a.r;
import e.a.a.a.w;

import java.util.concurrent.Executor;

/**
 * Extends the platform PreferenceActivity, so preferences come from addPreferencesFromResource and
 * getPreferenceManager lookups rather than from fragments.
 */
public class MainActivity extends PreferenceActivity {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; any other request
     * code is ignored there.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 3359829;
    /**
     * Picker request codes are this base plus twice the list index for the system picker, and one
     * more than that for the file picker, with index 0 to 5; onActivityResult returns early on any
     * code below it.
     */
    private static final int BASE_RESULT_CODE = 10638;
    /**
     * Starts true and is replaced in onCreate from the vibrator service; onResume enables or
     * disables the vibrate category from it.
     */
    private boolean hasVibrator = true;
    /**
     * Looked up by key in onCreate; the result and cancel paths of onActivityResult set their
     * summary or value, so they must be set before any picker result arrives.
     */
    private ListPreference
            chargingTonePref,
            usbChargingTonePref,
            wirelessChargingTonePref,
            dischargingTonePref,
            fullTonePref,
            customTargetTonePref;
    /**
     * Enabled only while read storage permission is missing, as set by onResume and
     * onRequestPermissionsResult.
     */
    private Preference storagePermissionPref;
    /**
     * permissionRequested limits the automatic prompt in applyUnlock to once per activity
     * instance; manualStorageExplain, set after a denial without rationale, makes the dialog open
     * app settings instead of asking again.
     */
    private boolean permissionRequested = false, manualStorageExplain = false;
    /**
     * Cleared only by PurchaseQueryListener; while false, the purchase button only shows a
     * message.
     */
    private boolean billingSupported = true;
    /**
     * Most recently queued copy task, kept so onDestroy can run it if it has not yet run.
     */
    private ToneCopyTask toneCopyTask;
    /**
     * Main-thread executor set at the end of onCreate, so a queued copy runs only after the
     * current callback returns.
     */
    private Executor toneExecutor;
    /**
     * Assigned only in setupAds, so it stays null when the unlock is found; this is why onPause,
     * onResume and onDestroy check it for null.
     */
    private AdView adView;
    /**
     * Built in onCreate and rebuilt by queryPurchases if null; onActivityResult and onDestroy call
     * it without a null check.
     */
    private a billingClient;
    private w billingInventory;
    private boolean unlockPending;
    // The preferences hold their change listeners only weakly, so the activity keeps them.
    private SharedPreferences.OnSharedPreferenceChangeListener customTargetListener, toneCommitListener;

    /**
     * Called from PurchaseQueryListener each time the unlock is not found, and that listener
     * follows every onResume, so initialization and ad loading can happen more than once.
     */
    private void setupAds() {
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // Depends on the activity_main layout set in onCreate; before that, findViewById would
        // return null.
        adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        // Among these overrides only D does any work, requesting a fresh ad; the others are empty.
        adView.setAdListener(new AdListener() {
            @Override
            public void l() {

            }

            @Override
            public void D() {
                adView.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void J() {

            }

            @Override
            public void N() {

            }

            @Override
            public void R() {

            }
        });

    }

    /**
     * Shows at most one toast. The checks run in order and each later match overwrites the
     * message, so zero notification volume wins over zero alarm volume, which wins over silent or
     * vibrate ringer mode. Example: ringer on vibrate and alarm at 0 gives the alarm warning.
     */
    private void warnIfSilent() {
        @SuppressWarnings("deprecation") AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        @StringRes int toastIdRes = 0;
        if (am == null) {
            return;
        }
        // Do we have silent mode?
        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            toastIdRes = R.string.phone_silent_warning;
        }
        // Alarm is silent
        if (am.getStreamVolume(AudioManager.STREAM_ALARM) <= 0) {
            toastIdRes = R.string.alarm_silent_warning;
        }
        // Notification is silent
        if (am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) {
            toastIdRes = R.string.notification_silent_warning;
        }
        // toastIdRes stays 0 when nothing is muted; 0 matches no case, so no toast appears.
        switch (toastIdRes) {
            case R.string.phone_silent_warning:
            case R.string.alarm_silent_warning:
            case R.string.notification_silent_warning:
                Toast.makeText(MainActivity.this, toastIdRes, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * askAgain true re-requests the permission through the system dialog; false sends the user to
     * the app settings screen instead.
     */
    private void handleStoragePermissionChoice(boolean askAgain, DialogInterface dialog, int which) {
        if (askAgain) {
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_REQUEST);
        } else {
            Utils.openAppSettings(this);
        }
    }

    /**
     * Synchronized on the activity, so two callers cannot both find billingClient null and each
     * build one. It rebuilds the client with the same two calls as onCreate, then hands a new
     * parameter object and a PurchaseQueryListener to the object returned by billingClient.d();
     * the outcome arrives in that listener.
     */
    private synchronized void queryPurchases() {
        if (billingClient == null) {
            ChargeTone application = ChargeTone.fromActivity(this);
            billingClient = m.c(this, application.getLibraryHandle());
            billingClient.e();
        }
        billingInventory = billingClient.d();
        w.d_2 queryParams = w.d_2.b();
        queryParams.d();
        billingInventory.a(queryParams, new PurchaseQueryListener());
    }

    /**
     * Does nothing once permission is granted; otherwise manualStorageExplain picks both the
     * dialog text and what its OK button does.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permissionText;
            boolean askAgain;
            if (manualStorageExplain) {
                // Do we need to explain manually added details?
                permissionText = getString(R.string.tone_storage_permission_explain_manual);
                askAgain = false;
            } else {
                permissionText = getString(R.string.tone_storage_permission_explain);
                askAgain = true;
            }
            showPermissionDialog(permissionText, askAgain);
        }
    }

    /**
     * The dialog has only an OK button, so dismissing it any other way takes no action.
     */
    private void showPermissionDialog(String permissionText, boolean askAgain) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(permissionText);
        alertDialog.setPositiveButton(getText(android.R.string.ok), (dialog, which) -> handleStoragePermissionChoice(askAgain, dialog, which));
        alertDialog.show();
    }

    /**
     * Reached from both the purchase-query listener and the purchase callback, so it must be
     * repeatable; each step sets a fixed state instead of toggling one.
     */
    private void applyUnlock() {
        // Disable availability of unlock button
        Preference inAppPurchase = getPreferenceManager().findPreference(getString(R.string.in_app_purchase_key));
        if (inAppPurchase != null) {
            inAppPurchase.setEnabled(false);
        }
        // Enable premium category
        Preference premiumCategory = getPreferenceManager().findPreference("pref_prem_cat");
        if (premiumCategory != null) {
            premiumCategory.setEnabled(true);
        }
        // Hides the ad container by id even when setupAds never ran.
        findViewById(R.id.adView).setVisibility(View.GONE);
        // Prompts only once per activity instance; later prompts come from the storage permission
        // preference.
        if (!hasStoragePermission() && !permissionRequested) {
            permissionRequested = true;
            requestStoragePermission();
        }
    }

    /**
     * Before Android 6.0 there are no runtime permissions, so an install-time grant counts as
     * held.
     */
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // billingClient.p receives every result before any tone handling, including results whose
        // code is not a picker code.
        this.billingClient.p(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // Codes below BASE_RESULT_CODE belong to other callers and are ignored, though any pending
        // editor changes are simply dropped.
        SharedPreferences tonePrefs = getSharedPreferences("ChargeTonePrefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = tonePrefs.edit();
        if (requestCode < BASE_RESULT_CODE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // From here requestCode is the decoded offset. Example: the discharging list is index
            // 1, so its system picker uses 10638 + 2 = 10640 and its file picker 10641, which
            // decode back to 2 (even, system) and 3 (odd, file).
            requestCode -= BASE_RESULT_CODE;
            if (requestCode % 2 == 0) { // Even means system tone was requested
                if (data == null) {
                    return;
                }
                Uri result;
                // The ringtone picker returns its choice in EXTRA_RINGTONE_PICKED_URI; the intent
                // data is the fallback when that extra is absent.
                if (data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
                    result = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                } else {
                    result = data.getData();
                }
                if (result == null) {
                    Toast.makeText(MainActivity.this, "Failed to obtain uri. Contact Developer!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The Ringtone is used only for its title; a null Ringtone stops the flow before
                // anything is written.
                Ringtone ringtone = RingtoneManager.getRingtone(MainActivity.this, result);
                if (ringtone == null) {
                    Toast.makeText(MainActivity.this, "Failed to obtain ringtone. Contact Developer!", Toast.LENGTH_LONG).show();
                    return;
                }
                // Type "1" marks a system tone and matches the list value that opened the picker.
                // Even offsets of 12 or more match no case, so nothing is written, but
                // warnIfSilent still runs.
                switch (requestCode) {
                    case 0:
                        prefsEditor.putString(getString(R.string.pref_tone_when_charging_uri), result.toString());
                        prefsEditor.putString(getString(R.string.pref_tone_when_charging_type), "1");
                        prefsEditor.putString(getString(R.string.pref_tone_when_charging_summary), ringtone.getTitle(MainActivity.this));
                        chargingTonePref.setSummary(ringtone.getTitle(MainActivity.this));
                        break;
                    case 2:
                        prefsEditor.putString(getString(R.string.pref_tone_when_discharging_uri), result.toString());
                        prefsEditor.putString(getString(R.string.pref_tone_when_discharging_type), "1");
                        prefsEditor.putString(getString(R.string.pref_tone_when_discharging_summary), ringtone.getTitle(MainActivity.this));
                        dischargingTonePref.setSummary(ringtone.getTitle(MainActivity.this));
                        break;
                    case 4:
                        prefsEditor.putString(getString(R.string.pref_tone_when_full_uri), result.toString());
                        prefsEditor.putString(getString(R.string.pref_tone_when_full_type), "1");
                        prefsEditor.putString(getString(R.string.pref_tone_when_full_summary), ringtone.getTitle(MainActivity.this));
                        fullTonePref.setSummary(ringtone.getTitle(MainActivity.this));
                        break;
                    case 6:
                        prefsEditor.putString(getString(R.string.pref_tone_when_custom_target_uri), result.toString());
                        prefsEditor.putString(getString(R.string.pref_tone_when_custom_target_type), "1");
                        prefsEditor.putString(getString(R.string.pref_tone_when_custom_target_summary), ringtone.getTitle(MainActivity.this));
                        customTargetTonePref.setSummary(ringtone.getTitle(MainActivity.this));
                        break;
                    case 8:
                        prefsEditor.putString(getString(R.string.pref_tone_when_usb_charging_uri), result.toString());
                        prefsEditor.putString(getString(R.string.pref_tone_when_usb_charging_type), "1");
                        prefsEditor.putString(getString(R.string.pref_tone_when_usb_charging_summary), ringtone.getTitle(MainActivity.this));
                        usbChargingTonePref.setSummary(ringtone.getTitle(MainActivity.this));
                        break;
                    case 10:
                        prefsEditor.putString(getString(R.string.pref_tone_when_wireless_charging_uri), result.toString());
                        prefsEditor.putString(getString(R.string.pref_tone_when_wireless_charging_type), "1");
                        prefsEditor.putString(getString(R.string.pref_tone_when_wireless_charging_summary), ringtone.getTitle(MainActivity.this));
                        wirelessChargingTonePref.setSummary(ringtone.getTitle(MainActivity.this));
                        break;
                }
            } else { // Odd means User tone was requested
                if (data == null || data.getData() == null) {
                    return;
                }
                // Asks the content resolver for the picked file's metadata so its size and display
                // name can be read.
                Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
                if (cursor == null) {
                    return;
                }
                try {
                    Uri contentUri = data.getData();
                    int fileSizeColumnIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    // While doing *1024 is more technically correct, device manufacturing use 1000...
                    // so we'll just use 1000.
                    if (fileSizeColumnIndex >= 0 && cursor.moveToFirst() && cursor.getLong(fileSizeColumnIndex) > 1000000) {
                        // Refuse files that are too big
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getString(R.string.media_file_too_big_warning))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, null);
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                    int fileNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    // Needed because the size check short-circuits before moveToFirst when the
                    // size column is missing.
                    cursor.moveToFirst(); // force move to actual data in cursor...
                    // Each odd offset builds a copy task with its own file prefix and key triple.
                    // The list summary changes at once, but the prefs are written only when the
                    // task runs on the main executor after this method returns.
                    switch (requestCode) {
                        case 1:
                            toneCopyTask = new ToneCopyTask(
                                    contentUri,
                                    "custom_charge_tone",
                                    cursor.getString(fileNameColumnIndex),
                                    getString(R.string.pref_tone_when_charging_uri),
                                    getString(R.string.pref_tone_when_charging_type),
                                    getString(R.string.pref_tone_when_charging_summary));
                            toneExecutor.execute(toneCopyTask);
                            chargingTonePref.setSummary(cursor.getString(fileNameColumnIndex));
                            break;
                        case 3:
                            toneCopyTask = new ToneCopyTask(
                                    contentUri,
                                    "custom_discharge_tone",
                                    cursor.getString(fileNameColumnIndex),
                                    getString(R.string.pref_tone_when_discharging_uri),
                                    getString(R.string.pref_tone_when_discharging_type),
                                    getString(R.string.pref_tone_when_discharging_summary));
                            toneExecutor.execute(toneCopyTask);
                            dischargingTonePref.setSummary(cursor.getString(fileNameColumnIndex));
                            break;
                        case 5:
                            toneCopyTask = new ToneCopyTask(
                                    contentUri,
                                    "custom_full_tone",
                                    cursor.getString(fileNameColumnIndex),
                                    getString(R.string.pref_tone_when_full_uri),
                                    getString(R.string.pref_tone_when_full_type),
                                    getString(R.string.pref_tone_when_full_summary));
                            toneExecutor.execute(toneCopyTask);
                            fullTonePref.setSummary(cursor.getString(fileNameColumnIndex));
                            break;
                        case 7:
                            toneCopyTask = new ToneCopyTask(
                                    contentUri,
                                    "custom_target_tone",
                                    cursor.getString(fileNameColumnIndex),
                                    getString(R.string.pref_tone_when_custom_target_uri),
                                    getString(R.string.pref_tone_when_custom_target_type),
                                    getString(R.string.pref_tone_when_custom_target_summary));
                            toneExecutor.execute(toneCopyTask);
                            customTargetTonePref.setSummary(cursor.getString(fileNameColumnIndex));
                            break;
                        case 9:
                            toneCopyTask = new ToneCopyTask(
                                    contentUri,
                                    "custom_usb_charge_tone",
                                    cursor.getString(fileNameColumnIndex),
                                    getString(R.string.pref_tone_when_usb_charging_uri),
                                    getString(R.string.pref_tone_when_usb_charging_type),
                                    getString(R.string.pref_tone_when_usb_charging_summary));
                            toneExecutor.execute(toneCopyTask);
                            usbChargingTonePref.setSummary(cursor.getString(fileNameColumnIndex));
                            break;
                        case 11:
                            toneCopyTask = new ToneCopyTask(
                                    contentUri,
                                    "custom_wireless_charge_tone",
                                    cursor.getString(fileNameColumnIndex),
                                    getString(R.string.pref_tone_when_wireless_charging_uri),
                                    getString(R.string.pref_tone_when_wireless_charging_type),
                                    getString(R.string.pref_tone_when_wireless_charging_summary));
                            toneExecutor.execute(toneCopyTask);
                            wirelessChargingTonePref.setSummary(cursor.getString(fileNameColumnIndex));
                            break;
                        // Odd offsets of 13 or more are not tone pickers, so purchases are queried
                        // again; the return skips warnIfSilent and the final apply.
                        default:
                            queryPurchases();
                            return;
                    }
                } finally {
                    // Runs on every path, including the early return for oversized files.
                    cursor.close();
                }
            } // System OR User tone
            // Runs only after a pick is accepted, so a muted ringer or stream is reported right
            // after a tone is set.
            warnIfSilent();
        }// RESULT_OK
        if (resultCode == RESULT_CANCELED) {
            // User cancelled the picker so we'll restore last setting
            int cancelledCode = requestCode - BASE_RESULT_CODE;
            // Both offsets of a pair belong to one list, so cancelling either picker restores that
            // list to the stored type, default "0". This undoes the value the list kept when its
            // change listener returned true. Offsets of 12 or more query purchases again.
            switch (cancelledCode) {
                case 0:
                case 1:
                    chargingTonePref.setValue(tonePrefs.getString(getString(R.string.pref_tone_when_charging_type), "0"));
                    break;
                case 2:
                case 3:
                    dischargingTonePref.setValue(tonePrefs.getString(getString(R.string.pref_tone_when_discharging_type), "0"));
                    break;
                case 4:
                case 5:
                    fullTonePref.setValue(tonePrefs.getString(getString(R.string.pref_tone_when_full_type), "0"));
                    break;
                case 6:
                case 7:
                    customTargetTonePref.setValue(tonePrefs.getString(getString(R.string.pref_tone_when_custom_target_type), "0"));
                    break;
                case 8:
                case 9:
                    usbChargingTonePref.setValue(tonePrefs.getString(getString(R.string.pref_tone_when_usb_charging_type), "0"));
                    break;
                case 10:
                case 11:
                    wirelessChargingTonePref.setValue(tonePrefs.getString(getString(R.string.pref_tone_when_wireless_charging_type), "0"));
                    break;
                default:
                    queryPurchases();
                    break;
            }
        }// RESULT_CANCELED
        // Flushes the system-tone writes and nothing else; file picks write through their own
        // editor inside ToneCopyTask.
        prefsEditor.apply();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below depend on their order: billing before any resume, the layout before
        // findViewById, and the preference XML before the key lookups.
        super.onCreate(savedInstanceState);
        // Setup billing...
        ChargeTone application = ChargeTone.fromActivity(this);
        billingClient = m.c(this, application.getLibraryHandle());
        billingClient.e();
        // Setup UI
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // This single editor is shared by the tone change listener and both shared-preference
        // listeners below; each flushes it with apply or commit.
        SharedPreferences tonePrefs = getSharedPreferences("ChargeTonePrefs", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = tonePrefs.edit();
        // Only the two change listeners registered below and the custom target title read
        // mainPrefs; the tone strings themselves live in tonePrefs.
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        addPreferencesFromResource(R.xml.chargetone_prefs);
        Preference.OnPreferenceChangeListener toneChangeListener = new Preference.OnPreferenceChangeListener() {
            // Triggered when a preference state is changed and we need to handle it...
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Assumes the XML gives the six tone lists orders 1 to 6 in the order charging,
                // discharging, full, custom target, USB, wireless. The derived index selects both
                // the case below and the request code.
                int order = preference.getOrder();
                int prefOrder = order - 1; // we need prefOrder values to start from zero
                // We had ListPreference value changed...status is in str "newValue":
                if (newValue.equals("0")) { // Default tone was selected
                    switch (prefOrder) {
                        case 0:
                            // A null uri together with the default summary marks the slot as using
                            // the default tone.
                            prefsEditor.putString(getString(R.string.pref_tone_when_charging_uri), null);
                            prefsEditor.putString(getString(R.string.pref_tone_when_charging_type), "0");
                            prefsEditor.putString(getString(R.string.pref_tone_when_charging_summary), getString(R.string.tone_default));
                            preference.setSummary(R.string.tone_default);
                            break;
                        case 1:
                            prefsEditor.putString(getString(R.string.pref_tone_when_discharging_uri), null);
                            prefsEditor.putString(getString(R.string.pref_tone_when_discharging_type), "0");
                            prefsEditor.putString(getString(R.string.pref_tone_when_discharging_summary), getString(R.string.tone_default));
                            preference.setSummary(R.string.tone_default);
                            break;
                        case 2:
                            prefsEditor.putString(getString(R.string.pref_tone_when_full_uri), null);
                            prefsEditor.putString(getString(R.string.pref_tone_when_full_type), "0");
                            prefsEditor.putString(getString(R.string.pref_tone_when_full_summary), getString(R.string.tone_default));
                            preference.setSummary(R.string.tone_default);
                            break;
                        case 3:
                            prefsEditor.putString(getString(R.string.pref_tone_when_custom_target_uri), null);
                            prefsEditor.putString(getString(R.string.pref_tone_when_custom_target_type), "0");
                            prefsEditor.putString(getString(R.string.pref_tone_when_custom_target_summary), getString(R.string.tone_default));
                            preference.setSummary(R.string.tone_default);
                            break;
                        case 4:
                            prefsEditor.putString(getString(R.string.pref_tone_when_usb_charging_uri), null);
                            prefsEditor.putString(getString(R.string.pref_tone_when_usb_charging_type), "0");
                            prefsEditor.putString(getString(R.string.pref_tone_when_usb_charging_summary), getString(R.string.tone_default));
                            preference.setSummary(R.string.tone_default);
                            break;
                        case 5:
                            prefsEditor.putString(getString(R.string.pref_tone_when_wireless_charging_uri), null);
                            prefsEditor.putString(getString(R.string.pref_tone_when_wireless_charging_type), "0");
                            prefsEditor.putString(getString(R.string.pref_tone_when_wireless_charging_summary), getString(R.string.tone_default));
                            preference.setSummary(R.string.tone_default);
                            break;
                    }
                    prefsEditor.apply();
                } else if (newValue.equals("1")) {
                    // Request ringtone from system
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getText(R.string.select_tone_intent_title));
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        // no compatible ringtone picking activity on device
                        return true;
                    }
                    // Even code: base plus twice the index; for example the full tone, index 2,
                    // gets 10642.
                    startActivityForResult(intent, (prefOrder * 2) + BASE_RESULT_CODE);
                } else if (newValue.equals("2")) {
                    // Request user tone
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    setResult(RESULT_CANCELED, intent);
                    intent.setType("audio/*");
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        // no compatible activity found to pick audio type file
                        return true;
                    }
                    // Odd code, one above the system code for the same list; for example the full
                    // tone gets 10643.
                    startActivityForResult(intent, (prefOrder * 2) + BASE_RESULT_CODE + 1);
                }
                // Returning true lets the list keep newValue at once; onActivityResult puts back
                // the old type if the picker is cancelled.
                return true;
            }
        };
        // The lists are found by their type keys, so these keys must match the XML, and the casts
        // require ListPreference entries.
        chargingTonePref = (ListPreference) getPreferenceManager().findPreference(getString(R.string.pref_tone_when_charging_type));
        dischargingTonePref = (ListPreference) getPreferenceManager().findPreference(getString(R.string.pref_tone_when_discharging_type));
        fullTonePref = (ListPreference) getPreferenceManager().findPreference(getString(R.string.pref_tone_when_full_type));
        customTargetTonePref = (ListPreference) getPreferenceManager().findPreference(getString(R.string.pref_tone_when_custom_target_type));
        usbChargingTonePref = (ListPreference) getPreferenceManager().findPreference(getString(R.string.pref_tone_when_usb_charging_type));
        wirelessChargingTonePref = (ListPreference) getPreferenceManager().findPreference(getString(R.string.pref_tone_when_wireless_charging_type));
        // Summaries come from tonePrefs and fall back to the default-tone string when nothing has
        // been stored.
        chargingTonePref.setSummary(tonePrefs.getString(getString(R.string.pref_tone_when_charging_summary), getString(R.string.tone_default)));
        dischargingTonePref.setSummary(tonePrefs.getString(getString(R.string.pref_tone_when_discharging_summary), getString(R.string.tone_default)));
        fullTonePref.setSummary(tonePrefs.getString(getString(R.string.pref_tone_when_full_summary), getString(R.string.tone_default)));
        // The title embeds the custom target value, 50 when unset; customTargetListener keeps it
        // current after changes.
        customTargetTonePref.setTitle(this.getString(R.string.custom_battery_target_level_tone, mainPrefs.getInt(getString(R.string.pref_custom_target_value), 50)));
        customTargetTonePref.setSummary(tonePrefs.getString(getString(R.string.pref_tone_when_custom_target_summary), getString(R.string.tone_default)));
        usbChargingTonePref.setSummary(tonePrefs.getString(getString(R.string.pref_tone_when_usb_charging_summary), getString(R.string.tone_default)));
        wirelessChargingTonePref.setSummary(tonePrefs.getString(getString(R.string.pref_tone_when_wireless_charging_summary), getString(R.string.tone_default)));
        chargingTonePref.setOnPreferenceChangeListener(toneChangeListener);
        dischargingTonePref.setOnPreferenceChangeListener(toneChangeListener);
        fullTonePref.setOnPreferenceChangeListener(toneChangeListener);
        customTargetTonePref.setOnPreferenceChangeListener(toneChangeListener);
        usbChargingTonePref.setOnPreferenceChangeListener(toneChangeListener);
        wirelessChargingTonePref.setOnPreferenceChangeListener(toneChangeListener);
        // Requests storage permission...
        storagePermissionPref = getPreferenceManager().findPreference(getString(R.string.pref_external_storage_permission));
        storagePermissionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                requestStoragePermission();
                return true;
            }
        });
        // Button to restore any unlock status
        getPreferenceManager().findPreference(getString(R.string.in_app_restore_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                queryPurchases();
                return true;
            }
        });
        // Manage UI for in-app purchases
        Preference inAppPurchase = getPreferenceManager().findPreference(getString(R.string.in_app_purchase_key));
        if (inAppPurchase != null) {
            inAppPurchase.setEnabled(true);
            MainActivity activity = this;
            inAppPurchase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // billingSupported is cleared only when a query result arrives, so clicks made
                    // before that still reach billing.
                    if (!billingSupported) {
                        Utils.showMessage(activity, R.string.billing_unsupported);
                        return false;
                    }
                    // The purchase call runs inside the callback given to h; any exception it
                    // throws is reported as a failed purchase instead of escaping the callback.
                    billingClient.h(new m.c_2() {
                        @Override
                        public void a(h billingResult) {
                            try {
                                billingClient.r("inapp", "com.example.chargetone.unlock", null, new UnlockPurchaseCallback());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Utils.showMessage(activity, R.string.billing_purchase_failed);
                            }
                        }
                    });
                    // Returns false in both branches, so the preference does not mark the click as
                    // handled.
                    return false;
                }
            });
        }
        // Setup listener for custom target level, we need to update the custom target tone preference
        // related to it - if we're changing its level, we need to reset tracking variable.
        mainPrefs.registerOnSharedPreferenceChangeListener(customTargetListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences main, String key) {
                if (key.equals(getString(R.string.pref_custom_target_value))) {
                    // Update the title and reset the reached level tracking
                    int targetValue = main.getInt(getString(R.string.pref_custom_target_value), 50);
                    customTargetTonePref.setTitle(MainActivity.this.getString(R.string.custom_battery_target_level_tone, targetValue));
                    // Integer.MAX_VALUE replaces the stored reached level each time the target
                    // changes, and commit writes it before the listener returns.
                    prefsEditor.putInt(getString(R.string.battery_reached_level), Integer.MAX_VALUE);
                    prefsEditor.commit();
                }
            }
        });
        // Commit pending tone preference changes when the custom target or full tone settings change
        mainPrefs.registerOnSharedPreferenceChangeListener(toneCommitListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences main, String key) {
                if (key.equals(getString(R.string.pref_tone_when_custom_target)) ||
                        key.equals(getString(R.string.pref_tone_when_full))) {
                    // Synchronous commit of the shared editor, which also writes anything still
                    // pending in it.
                    prefsEditor.commit();
                }
            }
        });

        Object systemService = getSystemService(Context.VIBRATOR_SERVICE);
        if (systemService != null) {
            // The cast relies on VIBRATOR_SERVICE returning a Vibrator.
            hasVibrator = ((Vibrator) systemService).hasVibrator();
        } else {
            hasVibrator = false; // No system service => no vibrator hardware...
        }
        myToolbar.setTitle(R.string.app_name);
        Utils.init(this);
        // An explicit component plus setPackage keeps the intent inside this app; the service is
        // started on every create.
        Intent serviceIntent = new Intent(MainActivity.this, ChargeToneService.class); // Explicit Intent
        serviceIntent.setPackage(this.getPackageName());
        startService(serviceIntent);
        // Set last but before any picker can return, since results are delivered only after
        // onCreate.
        toneExecutor = ContextCompat.getMainExecutor(MainActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // The framework gets the first chance to create the view.
        View superView = super.onCreateView(name, context, attrs);
        if (superView != null) return superView;
        // Before Lollipop, the listed tags are created as their AppCompat counterparts so they get
        // AppCompat styling; returning null lets the inflater build the view itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // We need the backport, let's wrap...
            switch (name) {
                case "EditText":
                    return new AppCompatEditText(this, attrs);
                case "Spinner":
                    return new AppCompatSpinner(this, attrs);
                case "CheckBox":
                    return new AppCompatCheckBox(this, attrs);
                case "RadioButton":
                    return new AppCompatRadioButton(this, attrs);
                case "CheckedTextView":
                    return new AppCompatCheckedTextView(this, attrs);
                case "SeekBar":
                    return new AppCompatSeekBar(this, attrs);
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        // super runs first, and the pending copy still runs afterward on this thread.
        super.onDestroy();
        // A pending copy is queued on the main thread, which this method occupies, so it is run
        // here.
        if (toneCopyTask != null && !toneCopyTask.isDone()) {
            toneCopyTask.run();
        }
        toneCopyTask = null;
        if (adView != null) {
            adView.destroy();
        }
        // Assumes onCreate built the client, since it is called without a null check.
        billingClient.g();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // adView is null unless setupAds has run.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only STORAGE_PERMISSION_REQUEST is handled; an empty grantResults, as after a cancelled
        // request, counts as a denial.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay!
                    storagePermissionPref.setEnabled(false);
                } else {
                    // permission denied, boo!
                    // Ask the user to change permission settings manually!
                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        manualStorageExplain = false; // ask again
                    } else {
                        manualStorageExplain = true;
                    }
                    storagePermissionPref.setEnabled(true);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Querying on each resume reapplies the unlock or the ads after returning from settings or
        // a purchase.
        queryPurchases();
        if (adView != null) {
            adView.resume();
        }
        Preference vibrateCategoryPref = getPreferenceManager().findPreference(getString(R.string.vibrate_category));
        if (vibrateCategoryPref != null) {
            vibrateCategoryPref.setEnabled(hasVibrator);
        }
        warnIfSilent();
        // Keeps the permission button in step with grants made in system settings while the
        // activity was paused.
        storagePermissionPref.setEnabled(!hasStoragePermission());
    }

    /**
     * Handles the queryPurchases result. A false b flag from l("inapp") sets billingSupported to
     * false and chooses neither path; otherwise the boolean from c on the unlock product id calls
     * applyUnlock when true and setupAds when false.
     */
    private class PurchaseQueryListener implements w.a {
        @Override
        public void a(w.c_2 billingResult) {
            final w.b_2 inappResult = billingResult.l("inapp");
            if (!inappResult.b) {
                billingSupported = false;
            } else {
                boolean purchased = inappResult.c("com.example.chargetone.unlock");
                if (purchased) {
                    applyUnlock();
                    unlockPending = false; // ok to try again...
                } else { // Make sure to show ads
                    setupAds();
                }
            }
        }
    }

    /**
     * Given to r in the purchase click handler; its a method applies the unlock and shows the
     * thank-you toast.
     */
    private class UnlockPurchaseCallback extends r<f0> {
        @Override
        public void a(f0 purchase) {
            applyUnlock();
            unlockPending = false;
            Toast.makeText(MainActivity.this.getBaseContext(), getString(R.string.unlock_thankyou), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies one user-picked audio file through Utils.copyToLocalFile. When that returns a uri,
     * the task stores the uri, type "2" and display name under the three keys it was built with.
     * It is meant to run once, from the main executor or from onDestroy if still pending.
     */
    private class ToneCopyTask implements Runnable {
        private final Uri sourceUri;
        private final String filePrefix;
        private final String fileName;
        private final String typePrefKey;
        private final String summaryPrefKey;
        private final String uriPrefKey;
        /**
         * Checked at the top of run so the executor and onDestroy cannot both copy.
         */
        private boolean done = false;

        protected ToneCopyTask(Uri uri, String filePrefix, String fileName, String uriKey, String typeKey, String summaryKey) {
            sourceUri = uri;
            this.filePrefix = filePrefix;
            this.fileName = fileName;
            uriPrefKey = uriKey;
            typePrefKey = typeKey;
            summaryPrefKey = summaryKey;
        }

        boolean isDone() {
            return done;
        }

        @Override
        public void run() {
            // Already run by onDestroy
            if (done) return;
            // Display progress dialog...
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Setting Tone");
            builder.setMessage("Please wait...").setCancelable(false);
            AlertDialog alert = builder.create();
            // Keeps the extension with its dot: "song.mp3" gives ".mp3", and a name without a dot
            // gives null, which is passed on as an empty string.
            int extensionIndex = fileName.lastIndexOf(".");
            String fileExtension = extensionIndex >= 0 ? fileName.substring(extensionIndex) : null;
            alert.show();
            Uri localFileUri = Utils.copyToLocalFile(MainActivity.this, sourceUri, filePrefix, fileExtension == null ? "" : fileExtension);
            // A null uri means the copy produced nothing, so the prefs are left alone even though
            // onActivityResult already changed the list summary.
            if (localFileUri != null) {
                SharedPreferences tonePrefs = getSharedPreferences("ChargeTonePrefs", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = tonePrefs.edit();
                prefsEditor.putString(uriPrefKey, localFileUri.toString());
                prefsEditor.putString(typePrefKey, "2");
                prefsEditor.putString(summaryPrefKey, fileName);
                // Written with commit, so the new tone is stored before the dialog closes.
                prefsEditor.commit();
            }
            // dismiss progress dialog
            alert.dismiss();
            // This is set even when the copy fails, so a failed task is not run again.
            done = true;
        }
    }
}
