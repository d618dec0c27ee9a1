/*
 * Checks the launcher shortcut activity: after Robolectric's setup it must have started the
 * system's live wallpaper chooser, shown the select_this string as a toast, and begun finishing.
 * The started intent and the toast are read back through Robolectric's shadows.
 */
package com.taldenia.sleepywallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

    @Test
    public void launcherShortcutOpensTheLiveWallpaperChooserAndFinishes() {
        // The intent is read back with getNextStartedActivity instead of launching anything.
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).setup().get();

        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER,
                shadowOf(shortcut).getNextStartedActivity().getAction());
        assertEquals(shortcut.getString(R.string.select_this), ShadowToast.getTextOfLatestToast());
        assertTrue(shortcut.isFinishing());
    }
}
