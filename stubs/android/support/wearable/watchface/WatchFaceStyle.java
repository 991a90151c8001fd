/*
 * Stand-in for the Wear watch-face host (android.support.wearable.watchface, from
 * com.google.android.support:wearable), which is not served. It plays the system's side for one
 * watch face: it keeps what it reports to the engine and owns the screen's surface.
 */
package android.support.wearable.watchface;

import android.app.Service;

/** How the system UI should sit over the face; that UI is not here, so nothing reads it. */
public class WatchFaceStyle {

    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int PROTECT_STATUS_BAR = 1;
    public static final int PROTECT_HOTWORD_INDICATOR = 2;

    private WatchFaceStyle() {
    }

    public static class Builder {

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int peekMode) {
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            return this;
        }

        public Builder setViewProtectionMode(int viewProtectionMode) {
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
