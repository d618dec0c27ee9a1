/*
 * Checks the settings activity against a running engine. The activity lists three preferences,
 * with the fall-asleep time defaulting to "10". Changes made through the preference objects are
 * stored in "sleepySetting" and reach the engine's private fields. The layout must also inflate
 * the ad view. The host is built first, so its engine is live while the settings change.
 */
package com.taldenia.sleepywallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingTest {

    @Test
    public void settingsShowAreStoredAndReachTheRunningEngine() throws Exception {
        WallpaperHost host = new WallpaperHost(Robolectric.setupService(LiveWallpaper.class), 480, 800);
        ActivityController<WallpaperSetting> controller = Robolectric.buildActivity(WallpaperSetting.class).setup();
        WallpaperSetting screen = controller.get();

        // The list adapter holds exactly the three preferences shown.
        assertEquals(3, screen.getListView().getAdapter().getCount());
        ListPreference time = (ListPreference) screen.findPreference(screen.getString(R.string.fallasleepTimePrefs));
        CheckBoxPreference noWake = (CheckBoxPreference) screen.findPreference(screen.getString(R.string.sleepNoWakeAutoPrefs));
        CheckBoxPreference always = (CheckBoxPreference) screen.findPreference(screen.getString(R.string.sleepsuccessPrefs));
        assertEquals("10", time.getValue());
        time.setValue("30");
        noWake.setChecked(true);
        always.setChecked(true);

        assertEquals("30", screen.getSharedPreferences("sleepySetting", Context.MODE_PRIVATE)
                .getString(screen.getString(R.string.fallasleepTimePrefs), null));
        // The stored string "30" reaches the engine as 30000 ms.
        assertEquals(30000L, host.field("fallAsleepTime"));
        assertEquals(true, host.field("noWakeAuto"));
        assertEquals(true, host.field("sleepSuccess"));

        assertNotNull(screen.findViewById(R.id.adView));
        // The activity is torn down, with the ad view inflated, after all checks.
        controller.pause().stop().destroy();
    }
}
