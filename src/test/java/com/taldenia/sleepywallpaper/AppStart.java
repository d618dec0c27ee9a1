/*
 * Drives the app end to end in Robolectric and writes two PNG pictures to look at by eye. It
 * launches the shortcut activity and prints the intent it started and its toast. It runs the
 * wallpaper through WallpaperHost for three seconds of simulated frames. Then it measures, lays
 * out and draws the settings activity's window at 480x800. Both bitmaps go through save, and the
 * printed absolute paths show where they landed.
 */
package com.taldenia.sleepywallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host here, the way the system would: the launcher shortcut,
 * the wallpaper on a 480x800 surface, and its settings screen. Run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup() runs the activity through create, start and resume, so the shortcut has already
        // sent its intent and toast by the time get() returns.
        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        System.out.println("Shortcut started " + shadowOf(shortcut).getNextStartedActivity()
                + " and showed \"" + ShadowToast.getTextOfLatestToast() + "\"");

        // Run(3000) idles the main looper in 40 ms steps, 75 of them, so the picture shows the dog
        // after three seconds of animation.
        WallpaperHost wallpaper = new WallpaperHost(Robolectric.setupService(LiveWallpaper.class), 480, 800);
        wallpaper.run(3000);
        File wallpaperPicture = save(wallpaper.screen, "target/wallpaper.png");

        ActivityController<WallpaperSetting> settings = Robolectric.buildActivity(WallpaperSetting.class).setup();
        View content = settings.get().getWindow().getDecorView();
        // EXACTLY specs at 480x800 make the decor view the size of the bitmap it is drawn into, so
        // draw fills the whole picture.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(screen));
        File settingsPicture = save(screen, "target/settings.png");
        // The controller is torn down only after the window has been drawn, since the picture
        // needs a live view tree.
        settings.pause().stop().destroy();

        System.out.println("The wallpaper: " + wallpaperPicture.getAbsolutePath());
        System.out.println("The settings screen: " + settingsPicture.getAbsolutePath());
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect; the relative path resolves
     * against the working directory, whose target folder must already exist.
     */
    private static File save(Bitmap bitmap, String path) throws Exception {
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
