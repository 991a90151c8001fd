/*
 * Stand-in for the Wear watch-face host (android.support.wearable.watchface, from
 * com.google.android.support:wearable), which is not served. It plays the system's side for one
 * watch face: it keeps what it reports to the engine and owns the screen's surface.
 */
package android.support.wearable.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The watch screen: a bitmap the display's size. The host creates and destroys the surface;
 * while it exists, one thread at a time draws on it between lockCanvas and unlockCanvasAndPost.
 * It stays ARGB_8888 whatever format is asked for, so a snapshot shows the colours as drawn.
 */
public class ScreenHolder implements SurfaceHolder {
    private final Bitmap screen;
    private final ReentrantLock lock = new ReentrantLock();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean created;
    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return created;
        }
    };

    ScreenHolder(int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** The host's part: the surface appears. */
    public void create() {
        created = true;
        for (Callback callback : callbacks) callback.surfaceCreated(this);
    }

    /** The host's part: the surface goes; its users are told first. */
    public void destroy() {
        for (Callback callback : callbacks) callback.surfaceDestroyed(this);
        created = false;
    }

    /** A copy of the last frames drawn, taken between two frames. */
    public Bitmap snapshot() {
        lock.lock();
        try {
            return screen.copy(Bitmap.Config.ARGB_8888, false);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }

    @Override
    public Canvas lockCanvas() {
        return lockCanvas(null);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        if (!created) return null;
        lock.lock();
        return new Canvas(screen);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        lock.unlock();
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, screen.getWidth(), screen.getHeight());
    }

    @Override
    public Surface getSurface() {
        return surface;
    }
}
