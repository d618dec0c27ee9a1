package com.taldenia.sleepywallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the system's part of showing the wallpaper, which Robolectric leaves out: takes an engine
 * from the service, attaches it to a surface that draws onto a Bitmap, and drives its callbacks.
 */
class WallpaperHost {
    final LiveWallpaper service;
    final DogWallpaperEngine engine;
    final Bitmap screen;
    int frames;

    WallpaperHost(LiveWallpaper service, int width, int height) throws Exception {
        this.service = service;
        // Cast, so that tests can read the private fields of DogWallpaperEngine.
        engine = (DogWallpaperEngine) service.onCreateEngine();
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // what the system's attach does: the engine may draw, on a surface of its own
        Field allowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        allowed.setAccessible(true);
        allowed.setBoolean(engine, true);
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        // Every locked canvas counts as one frame and draws straight onto screen, so posting has
        // nothing left to do.
        holder.mSurface = new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                frames++;
                return new Canvas(screen);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };
        // The order the system uses: create, then size (which picks the asset folder), then
        // visible (which starts drawing).
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
    }

    /** Lets time pass frame by frame, and returns the head and body frames shown on the way. */
    List<String> run(long millis) {
        List<String> shown = new ArrayList<>();
        // Steps of 40 ms, rounded up: 100 ms runs three steps.
        for (long t = 0; t < millis; t += 40) {
            // Runs the main looper's callbacks that fall due within this step, such as the
            // engine's next draw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            shown.add(name(field("currentFrame")));
            shown.add(name(field("bodyFrame")));
        }
        return shown;
    }

    /** Taps the point at these fractions of the dog's frame, then lets the given time pass. */
    List<String> tap(float fx, float fy, long millis) {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, with no up.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x(fx), y(fy), 0);
        engine.onTouchEvent(down);
        down.recycle();
        return run(millis);
    }

    /** Taps each of the four poo spots. */
    void cleanUp() {
        for (float[] spot : POO_SPOTS) {
            tap(spot[0], spot[1], 80);
        }
    }

    /**
     * Fractions of the dog's frame: two spots on the right, then two on the left.
     */
    static final float[][] POO_SPOTS = {{.94f, .55f}, {.94f, .73f}, {.08f, .55f}, {.06f, .73f}};

    /** The colour drawn at these fractions of the dog's frame. */
    int pixel(float fx, float fy) {
        return screen.getPixel((int) x(fx), (int) y(fy));
    }

    /** The colour of an asset at these fractions of its size. */
    int asset(String path, float fx, float fy) throws Exception {
        Bitmap bmp = BitmapFactory.decodeStream(service.getAssets().open(path));
        return bmp.getPixel((int) (fx * bmp.getWidth()), (int) (fy * bmp.getHeight()));
    }

    /** How many of the four poo spots show a poo. */
    int poos() throws Exception {
        // The poo picture is taken from the folder the engine chose, so the count works at any
        // surface size.
        int poo = asset(field("densityFolder") + "dog/poo.png", .5f, .5f), count = 0;
        for (float[] spot : POO_SPOTS) {
            count += pixel(spot[0], spot[1]) == poo ? 1 : 0;
        }
        return count;
    }

    float x(float fx) {
        Rect area = (Rect) field("detectArea");
        // The width is taken as two thirds of the height. For example, an area 600 tall is 400
        // wide, so fx .5 is left + 200.
        return area.left + fx * (area.bottom - area.top) / 1.5f;
    }

    float y(float fy) {
        Rect area = (Rect) field("detectArea");
        return area.top + fy * (area.bottom - area.top);
    }

    Object field(String name) {
        try {
            Field f = DogWallpaperEngine.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(engine);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    /**
     * For example, "w480/dog/d0.png" becomes "d0".
     */
    private static String name(Object path) {
        String p = (String) path;
        return p.substring(p.lastIndexOf('/') + 1).replace(".png", "");
    }
}
