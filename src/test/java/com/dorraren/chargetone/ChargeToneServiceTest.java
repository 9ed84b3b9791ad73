package com.dorraren.chargetone;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChargeToneServiceTest {

    private static final String DEFAULT_TONE = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences tonePrefs = context.getSharedPreferences("ChargeTonePrefs", Context.MODE_PRIVATE);
    private final SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Robolectric.buildService(ChargeToneService.class).create().startCommand(0, 1);
        battery(0, BATTERY_STATUS_DISCHARGING, 40); // the baseline: plays nothing
    }

    private void battery(int plugged, int status, int level) {
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> played() {
        List<String> uris = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            uris.add(player.getSourceUri().toString());
        }
        players.clear();
        return uris;
    }

    private void choose(String event, String type, String uri) {
        tonePrefs.edit().putString("pref_tone_when_" + event + "_type", type)
                .putString("pref_tone_when_" + event + "_uri", uri).commit();
    }

    @Test
    public void pluggingInPlaysTheChosenChargingTone() {
        choose("charging", "1", "content://media/internal/audio/media/5");
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 40);
        assertEquals(Arrays.asList("content://media/internal/audio/media/5"), played());
    }

    @Test
    public void usbWirelessAndUnplugPlayTheirOwnTones() {
        for (String event : new String[]{"discharging", "usb_charging", "wireless_charging"}) {
            choose(event, "2", "file:///tones/" + event);
        }
        battery(BATTERY_PLUGGED_USB, BATTERY_STATUS_CHARGING, 40);
        battery(BATTERY_PLUGGED_USB, BATTERY_STATUS_CHARGING, 41);
        battery(0, BATTERY_STATUS_DISCHARGING, 41);
        battery(BATTERY_PLUGGED_WIRELESS, BATTERY_STATUS_CHARGING, 41);
        assertEquals(Arrays.asList("file:///tones/usb_charging", "file:///tones/discharging",
                "file:///tones/wireless_charging"), played());
    }

    @Test
    public void defaultToneForTypeZeroOrAMissingUri() {
        choose("charging", "0", "file:///tones/old");
        choose("discharging", "1", null);
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 40);
        battery(0, BATTERY_STATUS_DISCHARGING, 40);
        assertEquals(Arrays.asList(DEFAULT_TONE, DEFAULT_TONE), played());
    }

    @Test
    public void fullTonePlaysOncePerChargeAndOnlyWhenChosen() {
        choose("full", "2", "file:///tones/full");
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 99);
        played();
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_FULL, 100);
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 99);
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_FULL, 100);
        assertEquals(Arrays.asList("file:///tones/full"), played());

        mainPrefs.edit().putBoolean("pref_tone_when_full", false).commit();
        battery(0, BATTERY_STATUS_DISCHARGING, 100);
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_FULL, 100);
        assertEquals(Arrays.asList(DEFAULT_TONE, DEFAULT_TONE), played()); // discharging, charging
    }

    @Test
    public void customTargetPlaysOnceUntilTheLevelFallsBelowIt() {
        choose("custom_target", "2", "file:///tones/target");
        mainPrefs.edit().putBoolean("pref_tone_when_custom_target", true).putInt("pref_custom_target_value", 60).commit();
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 59);
        played();
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 60);
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 61);
        assertEquals(Arrays.asList("file:///tones/target"), played());
        assertEquals(60, tonePrefs.getInt("battery_reached_level", 0));

        battery(0, BATTERY_STATUS_DISCHARGING, 58);
        assertEquals(Integer.MAX_VALUE, tonePrefs.getInt("battery_reached_level", 0));
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 58);
        played();
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 60);
        assertEquals(Arrays.asList("file:///tones/target"), played());
    }

    @Test
    public void vibratesOnlyWhenChosenAndPresent() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 40);
        assertFalse(shadowOf(vibrator).isVibrating());

        mainPrefs.edit().putBoolean("pref_vibrate", true).commit();
        shadowOf(vibrator).setHasVibrator(false);
        battery(0, BATTERY_STATUS_DISCHARGING, 40);
        assertFalse(shadowOf(vibrator).isVibrating());

        shadowOf(vibrator).setHasVibrator(true);
        battery(BATTERY_PLUGGED_AC, BATTERY_STATUS_CHARGING, 40);
        assertTrue(shadowOf(vibrator).isVibrating());
    }
}
