package com.taldenia.sleepywallpaper;

import android.os.Handler;
import android.service.wallpaper.WallpaperService;

/**
 * Live wallpaper service; each engine it hands out gets a reference back to this service.
 */
public class LiveWallpaper extends WallpaperService {
	/** handler for thread events. */
	final Handler handler = new Handler();

	@SuppressWarnings("ucd")
	public boolean created = false;	
	
	/**
	 * Called upon creation of the live wallpaper.
	 */
	@Override
	public void onCreate() {
		// Set before the superclass setup runs, so it is true from the first point any engine
		// could read it.
		created = true;
		super.onCreate();
	}

	/**
	 * Called when the engine should be created.
	 */
	@Override
	public Engine onCreateEngine() {
		return new DogWallpaperEngine(this);
	}
	
	/**
	 * Called when the wallpaper is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
