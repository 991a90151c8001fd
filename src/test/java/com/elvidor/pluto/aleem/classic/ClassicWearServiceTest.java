/*
 * Drives ClassicWearService's engine through WatchHost as the host would and judges each frame by
 * exact pixel colours. count() tallies one colour, box() bounds several, and assertShadowOffset()
 * reads the seconds shadow's shift from two boxes. Settings reach the face as local broadcasts
 * through send(). tilt() feeds one accelerometer reading and then waits for frames drawn off the
 * main thread. The face field is shared with stopFace(), so a test that stops a face itself must
 * set the field to null.
 */
package com.elvidor.pluto.aleem.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** The watch face, driven as the Wear host drives it, on a 480-pixel screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h480dp")
public class ClassicWearServiceTest {

    // The colours of the placeholder art in src/main/res/drawable.
    static final int BACKGROUND = 0xFF546E7A, RING = 0xFFB0B8C0, CHIN_RING = 0xFFC8A040,
            SQUARE_FRAME = 0xFF708090, TRACK = 0xFFE8E0D0, CHIN_MASK = 0xFF000000,
            DATE_DIAL = 0xFF2E7D32, DAY_DIAL = 0xFF1565C0, MONTH_DIAL = 0xFF6A1B9A,
            SUB_HAND = 0xFFFF8F00, DATE_HAND = 0xFF00BCD4, HOUR = 0xFFF5F5F5, MINUTE = 0xFFFFD54F,
            SECONDS = 0xFFE53935, SECONDS_SHADOW = 0xFF201010,
            AMBIENT_HOUR = 0xFFC0C0C0, AMBIENT_SUB_HAND = 0xFF7986CB, AMBIENT_RING = 0xFF8D6E63;

    private final Context app = RuntimeEnvironment.getApplication();
    private SensorManager sensors;
    private WatchFaceService.Engine face;

    @Before
    public void addAccelerometer() {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // tilt() finds the accelerometer added here through getDefaultSensor, and it is the one
        // the face can register for.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void stopFace() {
        // The face may be null if a test failed before show(), or if the test stopped it and set
        // it to null, as screenShapeChoosesTheRingAndTheChinMask does.
        if (face != null) WatchHost.stop(face);
    }

    private Bitmap screen() {
        return face.getSurfaceHolder().snapshot();
    }

    /**
     * Only exact ARGB matches count, so a pixel blended from two colours is not tallied.
     */
    static int count(Bitmap screen, int colour) {
        int n = 0;
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                if (screen.getPixel(x, y) == colour) n++;
        return n;
    }

    /** The box {left, top, right, bottom} around the pixels of those colours. */
    private static int[] box(Bitmap screen, int... colours) {
        // The box starts inverted, so if no pixel matches, right and bottom stay -1, which
        // assertShadowOffset checks for.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                for (int colour : colours)
                    if (screen.getPixel(x, y) == colour) {
                        box[0] = Math.min(box[0], x);
                        box[1] = Math.min(box[1], y);
                        box[2] = Math.max(box[2], x);
                        box[3] = Math.max(box[3], y);
                    }
        return box;
    }

    /** Asserts how far the seconds hand's shadow lies from the hand, in pixels, give or take the
     * one pixel that rotating the two may round apart; the shadow is the hand's own shape, so it
     * shows only beyond the hand's box. */
    static void assertShadowOffset(String what, int dx, int dy, Bitmap screen) {
        int[] hand = box(screen, SECONDS), both = box(screen, SECONDS, SECONDS_SHADOW);
        assertTrue("seconds hand drawn", hand[2] >= 0);
        // Only the side the shadow sticks out on grows, so the sum of the two differences is the
        // signed shift. For static shadows at (-5, 5), left drops by 5 and bottom rises by 5 while
        // right and top stay, which gives x = -5 and y = 5.
        int x = both[0] - hand[0] + both[2] - hand[2], y = both[1] - hand[1] + both[3] - hand[3];
        assertTrue(what + ": " + x + "," + y, Math.abs(x - dx) <= 1 && Math.abs(y - dy) <= 1);
    }

    /** Sends a setting as the watch receives it, a local broadcast. */
    static void send(Context context, String extra, int value) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Intent.ACTION_SEND).putExtra(extra, value));
        // LocalBroadcastManager delivers sendBroadcast through a handler on the main looper, so
        // this idle runs the face's receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences saved() {
        return app.getSharedPreferences(ClassicWearService.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** One accelerometer reading; returns the render thread's next frames. */
    private Bitmap tilt(float x, float y, float z) throws InterruptedException {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
        // The looper clock moves 350 ms ahead to run the face's due tasks. The real 900 ms sleep
        // then gives the render thread time to draw with the new reading before the snapshot.
        WatchHost.run(350);
        Thread.sleep(900);
        return screen();
    }

    private boolean listening() {
        return shadowOf(sensors).hasListener((SensorEventListener) face);
    }

    /** Whether the render thread runs, once a thread just started has had a second to begin. */
    private static boolean renderThreadRuns() throws InterruptedException {
        // Polls up to 100 times, 10 ms apart, for a thread whose stack is inside
        // ClassicWearService's Engine.run. The sleep sits in the loop's update step, so the first
        // check is immediate and a false answer takes about a second.
        for (int wait = 0; wait < 100; wait++, Thread.sleep(10))
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                for (StackTraceElement frame : stack)
                    if (frame.getClassName().equals(ClassicWearService.class.getName() + "$Engine")
                            && frame.getMethodName().equals("run")) return true;
        return false;
    }

    @Test
    public void interactiveFaceShowsEveryLayer() {
        face = WatchHost.show(WatchHost.insets(true, 0));
        Bitmap screen = screen();
        for (int colour : new int[] {BACKGROUND, RING, TRACK, DATE_DIAL, DAY_DIAL, MONTH_DIAL,
                SUB_HAND, DATE_HAND, HOUR, MINUTE, SECONDS}) {
            assertTrue(Integer.toHexString(colour), count(screen, colour) > 0);
        }
        assertEquals(0, count(screen, SECONDS_SHADOW));
    }

    @Test
    public void screenShapeChoosesTheRingAndTheChinMask() {
        // Each row gives round or not, the chin in pixels, a ring colour that must appear, and the
        // colour expected at (240, 477), the bottom centre three rows up, which lies within a
        // 30-pixel chin.
        Object[][] shapes = {{true, 0, RING, RING}, {true, 30, CHIN_RING, CHIN_MASK}, {false, 0, SQUARE_FRAME, SQUARE_FRAME}};
        for (Object[] shape : shapes) {
            face = WatchHost.show(WatchHost.insets((Boolean) shape[0], (Integer) shape[1]));
            Bitmap screen = screen();
            assertTrue(count(screen, (Integer) shape[2]) > 0);
            assertEquals("bottom of " + shape[0] + "/" + shape[1], (int) (Integer) shape[3], screen.getPixel(240, 477));
            WatchHost.stop(face);
            face = null;
        }
    }

    @Test
    public void ambientIsMinimalOrDetailedAndStopsTheTimer() throws InterruptedException {
        face = WatchHost.show(WatchHost.insets(true, 0));
        face.onAmbientModeChanged(true);
        Bitmap minimal = screen();
        assertTrue(count(minimal, AMBIENT_HOUR) > 0);
        assertEquals(0, count(minimal, AMBIENT_SUB_HAND) + count(minimal, AMBIENT_RING) + count(minimal, SECONDS));
        // getNextScheduledTaskTime() is zero when nothing is queued, so ambient mode has left no
        // timer tick pending.
        assertTrue("no tick is due in ambient", shadowOf(Looper.getMainLooper()).isIdle()
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        // A redraw the system asks for, past the top of the minute, stays ambient too.
        while (Calendar.getInstance().get(Calendar.SECOND) == 0) Thread.sleep(100);
        ((CanvasWatchFaceService.Engine) face).invalidate();
        assertTrue(count(screen(), AMBIENT_HOUR) > 0 && count(screen(), SECONDS) == 0);

        // The value is 0 both times, yet the saved flag flips each time: the message toggles
        // ambientMode rather than setting it.
        send(app, "amb_message", 0);
        assertTrue(saved().getBoolean("ambientMode", false));
        face.onTimeTick();
        Bitmap detailed = screen();
        assertTrue(count(detailed, AMBIENT_SUB_HAND) > 0 && count(detailed, AMBIENT_RING) > 0);

        send(app, "amb_message", 0);
        // The default is true here, so the check passes only if false was actually written.
        assertFalse(saved().getBoolean("ambientMode", true));
        face.onTimeTick();
        assertEquals(0, count(screen(), AMBIENT_SUB_HAND));

        face.onAmbientModeChanged(false);
        WatchHost.run(1000);
        assertTrue(count(screen(), SECONDS) > 0);
    }

    @Test
    public void shadowModesAreSavedAndReadBackByANewService() {
        face = WatchHost.show(WatchHost.insets(true, 0));
        String[] keys = {"hShadowEnabled", "sdShadowEnabled", "staticShadowEnabled"};
        // Row n lists the hand, dial and static flags that shd_message mode n saves: 0 none, 1
        // hand, 2 dial, 3 both, 4 static.
        boolean[][] flags = {{false, false, false}, {true, false, false}, {false, true, false},
                {true, true, false}, {false, false, true}};
        for (int mode = 0; mode < 5; mode++) {
            send(app, "shd_message", mode);
            // Each default is the opposite of the expected value, so a missing key fails the check
            // instead of passing it.
            for (int i = 0; i < 3; i++) assertEquals("mode " + mode + " " + keys[i], flags[mode][i], saved().getBoolean(keys[i], !flags[mode][i]));
        }
        // Mode 7 lies outside 0 to 4, so the face shows No Change and keeps the static flag from
        // mode 4.
        send(app, "shd_message", 7);
        assertEquals("No Change", ShadowToast.getTextOfLatestToast());
        assertTrue(saved().getBoolean("staticShadowEnabled", false));
        WatchHost.stop(face);

        // A new service reads static shadows back and draws them at their fixed offset.
        face = WatchHost.show(WatchHost.insets(true, 0));
        assertShadowOffset("static", -5, 5, screen());
    }

    @Test
    public void dynamicShadowFollowsTheTiltWhileInteractive() throws InterruptedException {
        face = WatchHost.show(WatchHost.insets(true, 0));
        send(app, "shd_message", 1);
        // Mode 1 turns on hand shadows that follow the tilt, and for these the face registers for
        // the accelerometer.
        assertTrue(listening());
        // With gravity along z only, the shadow adds no pixels outside the hand's box.
        assertShadowOffset("level", 0, 0, tilt(0, 0, 9.81f));
        assertShadowOffset("on its edge, turned 90 degrees", -4, 5, tilt(9.81f, 0, 0));

        // While the render thread draws a frame, holding the screen, the timer's tick waits for it.
        CountDownLatch drawing = new CountDownLatch(1);
        AtomicBoolean frameDrawn = new AtomicBoolean();
        new Thread(() -> {
            synchronized (face.getSurfaceHolder()) {
                drawing.countDown();
                try {
                    Thread.sleep(500);
                    frameDrawn.set(true);
                } catch (InterruptedException e) {
                }
            }
        }).start();
        // The latch makes sure the other thread holds the holder's monitor before the looper runs;
        // otherwise the tick could draw first and frameDrawn would still be false.
        drawing.await();
        WatchHost.run(1000);
        // This passes only if the tick blocked on the same monitor until the other thread let it
        // go, which happens after the flag is set.
        assertTrue("tick waited for the frame", frameDrawn.get());

        face.onVisibilityChanged(false);
        assertFalse(listening());
        face.onVisibilityChanged(true);
        assertTrue(listening());
        face.onAmbientModeChanged(true);
        assertFalse(listening());
        assertFalse(renderThreadRuns());
        face.onAmbientModeChanged(false);
        assertTrue(listening() && renderThreadRuns());
    }

    @Test
    public void tiltIsClampedBeforeItBecomesAnOffset() throws InterruptedException {
        face = WatchHost.show(WatchHost.insets(true, 0));
        // Both readings lie past the clamp, so each expected offset is the one for the bound, not
        // for the raw angle.
        send(app, "shd_message", 1);
        // Turned 170 degrees counts as 100, and on its edge upside down as -90: 5 pixels each.
        assertShadowOffset("turned 170", -5, -5, tilt(1.70f, -9.66f, 0));
        // Face down, 177 degrees, counts as 90.
        assertShadowOffset("face down", 0, 5, tilt(0, 0.5f, -9.8f));
    }
}
