package com.taldenia.sleepywallpaper;

/**
* Rebuilds the engine's hit boxes and redraws the wallpaper frame.
*/
class RefreshTask implements Runnable {
    final DogWallpaperEngine engine;

    RefreshTask(DogWallpaperEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        // Hit boxes are rebuilt before drawing so the frame uses the current layout.
        engine.buildHitBoxes();
        engine.drawFrame();
    }

}
