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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: does the hosts' part and no more. Android launches the settings screen, whose window
 * is written to target/phone.png. Wear shows the watch face on a round screen and Android starts
 * its data listener; then the phone's Send to Watch (static hand shadows) and Toggle Ambient Mode
 * are tapped, and the face is written to target/watch.png, then in ambient mode to
 * target/watch-ambient.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws IOException {
        Activity phone = Robolectric.buildActivity(ClassicMobileActivity.class).setup().get();
        phone.findViewById(R.id.switch3).performClick();
        View window = phone.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        write(shot, "target/phone.png");

        RuntimeEnvironment.setQualifiers("w360dp-h360dp");
        WatchFaceService.Engine face = WatchHost.show(WatchHost.insets(true, 0));
        ServiceController<ClassicListenerService> listener =
                Robolectric.buildService(ClassicListenerService.class).create();
        phone.findViewById(R.id.send_to_watch_button).performClick();
        phone.findViewById(R.id.toggle_amb_mode_button).performClick();
        WatchHost.run(1000);
        write(face.getSurfaceHolder().snapshot(), "target/watch.png");
        face.onAmbientModeChanged(true);
        write(face.getSurfaceHolder().snapshot(), "target/watch-ambient.png");
        listener.destroy();
        WatchHost.stop(face);
    }

    private static void write(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
