/*
 * Stand-in for the Wear watch-face host (android.support.wearable.watchface, from
 * com.google.android.support:wearable), which is not served. It plays the system's side for one
 * watch face: it keeps what it reports to the engine and owns the screen's surface.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** Draws one frame on the surface, if it exists. */
        public void invalidate() {
            ScreenHolder holder = getSurfaceHolder();
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return;
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        /** invalidate() from any thread: the frame is drawn on the main thread. */
        public void postInvalidate() {
            new Handler(Looper.getMainLooper()).post(this::invalidate);
        }
    }
}
