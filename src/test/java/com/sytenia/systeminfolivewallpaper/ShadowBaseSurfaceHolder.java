/*
 * Lets a wallpaper engine draw under Robolectric by replacing the surface holder's lockCanvas and
 * unlockCanvasAndPost. A test gets this shadow with Shadow.extract on the engine's holder and
 * reads screen, canvas and frames from it.
 */
package com.sytenia.systeminfolivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the display. On a device the wallpaper system gives the engine's surface holder a
 * real surface; under Robolectric it has none and lockCanvas returns null. Here lockCanvas hands out
 * a Canvas on a Bitmap the size of the screen, and unlockCanvasAndPost counts the frames.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder {
    /**
     * Created once, at the first lock, and reused for every later frame, so the screen size is
     * fixed by the qualifiers in force at that first lock.
     */
    Bitmap screen;
    Canvas canvas;
    int frames;

    @Implementation
    protected Canvas lockCanvas() {
        if (screen == null) {
            DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        }
        // Each lock makes a fresh Canvas, so the ShadowCanvas draw history held in canvas covers
        // only the latest frame.
        canvas = new Canvas(screen);
        return canvas;
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        // Counts posted frames even if the engine drew nothing on the canvas.
        frames++;
    }
}
