package com.elvidor.pluto.aleem.classic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.wearable.watchface.WatchFaceService;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the hosts' part and no more. Android launches the settings screen, and its
 * window is written to target/phone.png. Wear shows the watch face on a round screen, written to
 * target/watch.png, then in ambient mode, target/watch-ambient.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws IOException {
        Activity phone = Robolectric.buildActivity(ClassicMobileActivity.class).setup().get();
        View window = phone.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        write(shot, "target/phone.png");
    }

    @Test
    @Config(qualifiers = "w360dp-h360dp")
    public void watch() throws IOException {
        WatchFaceService.Engine face = WatchHost.show(WatchHost.insets(true, 0));
        write(face.getSurfaceHolder().snapshot(), "target/watch.png");
        face.onAmbientModeChanged(true);
        write(face.getSurfaceHolder().snapshot(), "target/watch-ambient.png");
        WatchHost.stop(face);
    }

    private static void write(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
