package com.dorraren.chargetone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSettingsAndStartsTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Charge Tone", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        for (String event : new String[]{"charging", "discharging", "full", "custom_target", "usb_charging", "wireless_charging"}) {
            ListPreference list = (ListPreference) activity.findPreference("pref_tone_when_" + event + "_type");
            assertEquals("Default tone", list.getSummary().toString());
        }
        assertEquals("Tone at 50% battery", activity.findPreference("pref_tone_when_custom_target_type").getTitle().toString());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ChargeToneService.class.getName(), service.getComponent().getClassName());
        AdView adView = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertTrue(adView.isLoading());
        assertFalse(activity.findPreference("pref_custom_target_value").isEnabled());
        assertTrue(activity.findPreference("in_app_purchase_key").isEnabled());
    }

    @Test
    public void optionsMenuHasTheSettingsItemWhichTheActivityConsumes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    @Test
    public void vibrateSettingsNeedAVibrator() {
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().findPreference("pref_vibrate").isEnabled());
        shadowOf(vibrator).setHasVibrator(false);
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().findPreference("pref_vibrate").isEnabled());
    }
}
