package com.dorraren.chargetone;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Vibrator;

import androidx.annotation.StringRes;
import androidx.preference.PreferenceManager;

import java.io.IOException;

/**
 * Listens for battery changes while it runs and plays the tone chosen in ChargeTonePrefs for each
 * event: plugged in (by USB, wireless or else), unplugged, full, and the custom target level.
 */
public class ChargeToneService extends Service {

    private BroadcastReceiver batteryReceiver;
    // State of the last broadcast; the first one only sets it.
    private boolean hasBaseline, wasPlugged, fullPlayed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent battery) {
                    onBatteryChanged(battery);
                }
            };
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onBatteryChanged(Intent battery) {
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean isPlugged = plugged != 0;
        boolean full = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
                == BatteryManager.BATTERY_STATUS_FULL;
        if (!hasBaseline) {
            hasBaseline = true;
            wasPlugged = isPlugged;
            fullPlayed = isPlugged && full;
            return;
        }
        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences tonePrefs = getSharedPreferences("ChargeTonePrefs", MODE_PRIVATE);
        if (isPlugged && !wasPlugged) {
            if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                play(tonePrefs, mainPrefs, R.string.pref_tone_when_usb_charging_type, R.string.pref_tone_when_usb_charging_uri);
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                play(tonePrefs, mainPrefs, R.string.pref_tone_when_wireless_charging_type, R.string.pref_tone_when_wireless_charging_uri);
            } else {
                play(tonePrefs, mainPrefs, R.string.pref_tone_when_charging_type, R.string.pref_tone_when_charging_uri);
            }
        } else if (!isPlugged && wasPlugged) {
            play(tonePrefs, mainPrefs, R.string.pref_tone_when_discharging_type, R.string.pref_tone_when_discharging_uri);
        }
        wasPlugged = isPlugged;
        // The full tone plays once per charge: fullPlayed is cleared only by unplugging.
        if (isPlugged && full && !fullPlayed) {
            fullPlayed = true;
            if (mainPrefs.getBoolean(getString(R.string.pref_tone_when_full), true)) {
                play(tonePrefs, mainPrefs, R.string.pref_tone_when_full_type, R.string.pref_tone_when_full_uri);
            }
        } else if (!isPlugged) {
            fullPlayed = false;
        }
        // battery_reached_level holds the level at which the target tone played, or
        // Integer.MAX_VALUE while it may play again.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int target = mainPrefs.getInt(getString(R.string.pref_custom_target_value), 50);
        String reachedKey = getString(R.string.battery_reached_level);
        boolean reached = tonePrefs.getInt(reachedKey, Integer.MAX_VALUE) != Integer.MAX_VALUE;
        if (level < target) {
            if (reached) {
                tonePrefs.edit().putInt(reachedKey, Integer.MAX_VALUE).apply();
            }
        } else if (isPlugged && !reached && mainPrefs.getBoolean(getString(R.string.pref_tone_when_custom_target), false)) {
            play(tonePrefs, mainPrefs, R.string.pref_tone_when_custom_target_type, R.string.pref_tone_when_custom_target_uri);
            tonePrefs.edit().putInt(reachedKey, level).apply();
        }
    }

    /** Plays the stored tone of type "1" or "2", else the default notification tone. */
    @SuppressWarnings("deprecation")
    private void play(SharedPreferences tonePrefs, SharedPreferences mainPrefs, @StringRes int typeKey, @StringRes int uriKey) {
        String type = tonePrefs.getString(getString(typeKey), "0");
        String uri = tonePrefs.getString(getString(uriKey), null);
        Uri tone = ("1".equals(type) || "2".equals(type)) && uri != null
                ? Uri.parse(uri) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            player.setDataSource(this, tone);
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            // A tone that cannot be played (a file since deleted) stays silent.
            player.release();
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (mainPrefs.getBoolean(getString(R.string.pref_vibrate), false) && vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(400);
        }
    }
}
