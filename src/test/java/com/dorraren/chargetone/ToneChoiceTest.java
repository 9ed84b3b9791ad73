package com.dorraren.chargetone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ToneChoiceTest {

    /** A media and file provider: each row has the title "Chime", the name "bell.ogg" and the size that ends its uri. */
    public static class AudioProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{1, "Chime", Long.parseLong(uri.getLastPathSegment()), "bell.ogg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences tonePrefs;

    @Before
    public void start() {
        Robolectric.setupContentProvider(AudioProvider.class, "media");
        Robolectric.setupContentProvider(AudioProvider.class, "files");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tonePrefs = activity.getSharedPreferences("ChargeTonePrefs", Context.MODE_PRIVATE);
    }

    private ListPreference list(String event) {
        return (ListPreference) activity.findPreference("pref_tone_when_" + event + "_type");
    }

    /** What the list's dialog does with the user's choice: asks the activity's change listener. */
    private boolean choose(String event, String value) {
        return list(event).getOnPreferenceChangeListener().onPreferenceChange(list(event), value);
    }

    private String stored(String event, String field) {
        return tonePrefs.getString("pref_tone_when_" + event + "_" + field, null);
    }

    private void addPicker(Intent intent) {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.picker";
        picker.activityInfo.name = "Picker";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, picker);
    }

    private Intent audioPicker() {
        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
    }

    /** Picks an audio file for the wireless charging slot and returns the picker's request code. */
    private int pickFile(String uri, byte[] content) {
        addPicker(audioPicker());
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(content));
        assertTrue(choose("wireless_charging", "2"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        return picker.requestCode;
    }

    @Test
    public void defaultToneClearsTheStoredTone() {
        tonePrefs.edit().putString("pref_tone_when_charging_uri", "file:///old").putString("pref_tone_when_charging_type", "2").commit();
        assertTrue(choose("charging", "0"));
        assertNull(stored("charging", "uri"));
        assertEquals("0", stored("charging", "type"));
        assertEquals("Default tone", stored("charging", "summary"));
        assertEquals("Default tone", list("charging").getSummary().toString());
    }

    @Test
    public void systemToneIsPickedAndStored() {
        addPicker(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER));
        assertTrue(choose("full", "1"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10638 + 2 * 2, picker.requestCode);

        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // a playable tone
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        assertEquals(chime.toString(), stored("full", "uri"));
        assertEquals("1", stored("full", "type"));
        assertEquals("Chime", stored("full", "summary"));
        assertEquals("Chime", list("full").getSummary().toString());
    }

    @Test
    public void withoutAPickerNothingIsStarted() {
        assertTrue(choose("full", "1"));
        assertTrue(choose("full", "2"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(stored("full", "type"));
    }

    @Test
    public void audioFileIsCopiedIntoTheAppsStorage() throws Exception {
        byte[] content = {1, 2, 3, 4};
        assertEquals(10638 + 5 * 2 + 1, pickFile("content://files/audio/4", content));
        shadowOf(Looper.getMainLooper()).idle();
        File copy = new File(activity.getFilesDir(), "custom_wireless_charge_tone.ogg");
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        assertEquals(Uri.fromFile(copy).toString(), stored("wireless_charging", "uri"));
        assertEquals("2", stored("wireless_charging", "type"));
        assertEquals("bell.ogg", stored("wireless_charging", "summary"));
        assertEquals("bell.ogg", list("wireless_charging").getSummary().toString());
    }

    @Test
    public void aCopyStillQueuedAtDestroyIsDoneThereOnce() {
        pickFile("content://files/audio/4", new byte[]{1});
        controller.pause().stop().destroy();
        assertEquals("2", stored("wireless_charging", "type"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void aFileOverAMillionBytesIsRefused() {
        pickFile("content://files/audio/1000001", new byte[]{1});
        assertEquals(activity.getString(R.string.media_file_too_big_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(stored("wireless_charging", "type"));
    }

    @Test
    public void aFileWithoutProviderIsIgnored() {
        pickFile("content://nowhere/audio/4", new byte[]{1});
        assertNull(stored("wireless_charging", "type"));
        assertFalse(new File(activity.getFilesDir(), "custom_wireless_charge_tone.ogg").exists());
    }

    @Test
    public void cancellingAPickerRestoresTheStoredType() {
        tonePrefs.edit().putString("pref_tone_when_charging_type", "1").commit();
        addPicker(audioPicker());
        for (String event : new String[]{"charging", "wireless_charging"}) {
            assertTrue(choose(event, "2"));
            list(event).setValue("2");
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        }
        assertEquals("1", list("charging").getValue());
        assertEquals("0", list("wireless_charging").getValue());
    }

    @Test
    public void silentStreamsAreWarnedAbout() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0); // Robolectric starts with both off
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        ShadowToast.reset();
        controller.pause().resume();
        assertNull(ShadowToast.getLatestToast());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        controller.pause().resume();
        assertEquals(activity.getString(R.string.phone_silent_warning), ShadowToast.getTextOfLatestToast());

        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        pickFile("content://files/audio/4", new byte[]{1});
        assertEquals(activity.getString(R.string.alarm_silent_warning), ShadowToast.getTextOfLatestToast());
    }
}
