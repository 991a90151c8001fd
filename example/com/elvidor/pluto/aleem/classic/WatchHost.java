package com.elvidor.pluto.aleem.classic;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Bundle;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Wear's part for the watch face: what the system does to start, show and stop it. */
public final class WatchHost {

    private WatchHost() {
    }

    /** The screen's insets: round or square, with a chin of that many pixels at the bottom. */
    public static WindowInsets insets(boolean round, int chin) {
        return new WindowInsets.Builder().setRound(round).setSystemWindowInsets(Insets.of(0, 0, 0, chin)).build();
    }

    /** Starts the service and its engine, makes the surface and shows the face for two seconds. */
    public static WatchFaceService.Engine show(WindowInsets insets) {
        WatchFaceService service = Robolectric.setupService(ClassicWearService.class);
        WatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.getSurfaceHolder().create();
        engine.onApplyWindowInsets(insets);
        engine.onPropertiesChanged(new Bundle());
        engine.onVisibilityChanged(true);
        run(2000);
        return engine;
    }

    /** Lets the main looper run for that many milliseconds of the watch's time. */
    public static void run(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Takes the surface away, which ends the render thread, then the engine. */
    public static void stop(WatchFaceService.Engine engine) {
        engine.getSurfaceHolder().destroy();
        engine.onDestroy();
    }
}
