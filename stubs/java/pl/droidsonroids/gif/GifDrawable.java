/*
 * Stand-in for android-gif-drawable's GifDrawable: the real decoder is an Android-only native
 * library that cannot load on the JVM. It shows the GIF's first frame as a bitmap and keeps the
 * play state and speed that callers set; it does not animate.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable implements Animatable {

    private boolean running;
    private float speed = 1f;

    public GifDrawable(Resources res, int id) {
        super(res, BitmapFactory.decodeResource(res, id));
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void setSpeed(float factor) {
        speed = factor;
    }
}
