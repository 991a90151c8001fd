/*
 * Stand-in for the Wear watch-face host (android.support.wearable.watchface, from
 * com.google.android.support:wearable), which is not served. It plays the system's side for one
 * watch face: it keeps what it reports to the engine and owns the screen's surface.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class WatchFaceService extends Service {

    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** One watch face on the screen; the host calls its on... methods as the system would. */
    public class Engine {
        private final ScreenHolder holder;
        private volatile boolean visible;
        private volatile boolean inAmbientMode;

        public Engine() {
            DisplayMetrics screen = getResources().getDisplayMetrics();
            holder = new ScreenHolder(screen.widthPixels, screen.heightPixels);
        }

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public final boolean isVisible() {
            return visible;
        }

        public final boolean isInAmbientMode() {
            return inAmbientMode;
        }

        public ScreenHolder getSurfaceHolder() {
            return holder;
        }

        public int getDesiredMinimumWidth() {
            return holder.getSurfaceFrame().width();
        }

        public int getDesiredMinimumHeight() {
            return holder.getSurfaceFrame().height();
        }

        /** The system UI that would follow the style is not here. */
        public void setWatchFaceStyle(WatchFaceStyle style) {
        }
    }
}
