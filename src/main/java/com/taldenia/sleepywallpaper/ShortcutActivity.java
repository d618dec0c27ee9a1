/*
 * Sends the user to the system live wallpaper chooser with a long toast hint, then closes itself.
 */
package com.taldenia.sleepywallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ShortcutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        startActivity(intent);
        Toast.makeText(this, R.string.select_this, Toast.LENGTH_LONG).show();
        // Finishing here keeps this empty activity off the back stack.
        finish();
    }
}
