/*
 * Runs the phone-to-watch path in one process: the settings screen's buttons put data items,
 * ClassicListenerService turns each into a local broadcast, and the running face saves what it got
 * in its preferences, which the tests read back. start() builds the face, the listener and the
 * screen in that order, and stop() tears down the first two. tap() clicks and then drains the main
 * looper, so the whole chain has run before any assertion.
 */
package com.elvidor.pluto.aleem.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.watchface.WatchFaceService;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The phone's settings reaching the watch face: the face running, the listener started, the
 * settings screen launched. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h480dp")
public class ClassicListenerServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private WatchFaceService.Engine face;
    private ServiceController<ClassicListenerService> listener;
    private ActivityController<ClassicMobileActivity> phone;

    @Before
    public void start() {
        face = WatchHost.show(WatchHost.insets(true, 0));
        listener = Robolectric.buildService(ClassicListenerService.class).create();
        phone = Robolectric.buildActivity(ClassicMobileActivity.class).setup();
    }

    @After
    public void stop() {
        listener.destroy();
        WatchHost.stop(face);
    }

    private void tap(int id) {
        Activity activity = phone.get();
        activity.findViewById(id).performClick();
        // Without this drain the data item and the broadcast it becomes are still queued, and the
        // preferences would show the state from before the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean saved(String key) {
        return app.getSharedPreferences(ClassicWearService.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    @Test
    public void sendToWatchSetsTheWatchFacesShadowMode() {
        tap(R.id.switch1);
        tap(R.id.switch2);
        tap(R.id.send_to_watch_button);
        // Both dynamic switches on and static off: these are the flags that shd_message mode 3
        // saves in ClassicWearServiceTest.
        assertTrue(saved("hShadowEnabled") && saved("sdShadowEnabled"));
        assertFalse(saved("staticShadowEnabled"));

        // Turning the static switch on clears both dynamic switches on the screen, so the second
        // send carries static shadows alone.
        tap(R.id.switch3);
        tap(R.id.send_to_watch_button);
        assertTrue(saved("staticShadowEnabled"));
        assertFalse(saved("hShadowEnabled") || saved("sdShadowEnabled"));
    }

    @Test
    public void toggleAmbientModeFlipsTheWatchFacesAmbientMode() {
        tap(R.id.toggle_amb_mode_button);
        assertTrue(saved("ambientMode"));
        // Stopped, the screen has let its connection go; a send connects again first.
        phone.pause().stop();
        // The same button flips the saved flag back to false, which shows that the item sent after
        // the stop still reached the face.
        tap(R.id.toggle_amb_mode_button);
        assertFalse(saved("ambientMode"));
    }

    @Test
    public void anItemAtAnotherPathSendsNoBroadcast() {
        int[] broadcasts = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        };
        // It is registered for the same action the listener broadcasts with, so it counts any
        // message the item would cause.
        LocalBroadcastManager.getInstance(app).registerReceiver(counter, new IntentFilter(Intent.ACTION_SEND));
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        client.connect();
        PutDataMapRequest other = PutDataMapRequest.create("/Other");
        other.getDataMap().putInt("SHADOW", 1);
        // The item is put directly, not through the screen, at a path the listener skips. Its
        // SHADOW value would turn hand shadows on if it came from /ShadowOption.
        Wearable.DataApi.putDataItem(client, other.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(counter);
        assertEquals(0, broadcasts[0]);
        // The face's flag also stays unset, so the item changed nothing on the watch side.
        assertFalse(saved("hShadowEnabled"));
    }
}
