/*
 * Stand-in for the ad banner of the ad service's SDK, which is not rebuilt here: a plain View that
 * layouts can inflate, showing no ads, and destroy(), the teardown that WallpaperSetting calls.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Tears the banner down; the stand-in holds nothing to release. */
    public void destroy() {
    }
}
