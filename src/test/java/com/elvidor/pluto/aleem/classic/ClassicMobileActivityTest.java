/*
 * Drives the phone's settings screen through Robolectric's activity lifecycle and checks what it
 * shows and what it saves. open() builds a fresh screen on each call, so a second call shows what
 * the first one stored. prefs() is the screen's own store, with the keys hsSwitchVal, sdsSwitchVal
 * and shsSwitchVal. assertScreen() is the shared check: each switch's checked state, the track
 * that goes with it, and the preview picture, each compared by the resource its drawable was
 * created from.
 */
package com.elvidor.pluto.aleem.classic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The phone's settings screen, driven as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class ClassicMobileActivityTest {

    private static Activity open() {
        // setup() takes the activity through create, start, resume and becoming visible, so clicks
        // behave as they do on a screen that is shown.
        return Robolectric.buildActivity(ClassicMobileActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ClassicMobileActivity.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Asserts the hand, dial and static-hand switches, their tracks and the preview. */
    private static void assertScreen(Activity activity, boolean hand, boolean dial, boolean stat, int preview) {
        boolean[] expected = {hand, dial, stat};
        int[] ids = {R.id.switch1, R.id.switch2, R.id.switch3};
        for (int i = 0; i < 3; i++) {
            Switch s = activity.findViewById(ids[i]);
            assertEquals("switch " + (i + 1), expected[i], s.isChecked());
            // An on switch must carry track_on and an off switch track_off; getCreatedFromResId
            // gives the resource the drawable was loaded from.
            assertEquals("track " + (i + 1), expected[i] ? R.drawable.track_on : R.drawable.track_off,
                    shadowOf(s.getTrackDrawable()).getCreatedFromResId());
        }
        ImageView image = activity.findViewById(R.id.imageView);
        assertEquals("preview", preview, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void opensWithSavedSwitchStatesTracksAndPreview() {
        // commit() writes synchronously, so the values are in place before open() builds the
        // screen that shows them.
        prefs().edit().putBoolean("hsSwitchVal", true).putBoolean("sdsSwitchVal", true).commit();
        Activity activity = open();

        assertScreen(activity, true, true, false, R.drawable.preview_dial_hand_shadow);
        assertEquals("Dynamic hand shadows", ((TextView) activity.findViewById(R.id.switch1)).getText().toString());
        assertEquals("Static hand shadows", ((TextView) activity.findViewById(R.id.switch3)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.textView)).getText().toString().contains("battery"));

        // clear() removes the two earlier keys, so the second screen has only the static switch
        // set.
        prefs().edit().clear().putBoolean("shsSwitchVal", true).commit();
        assertScreen(open(), false, false, true, R.drawable.preview_hand_shadow);
    }

    @Test
    public void switchesClearEachOtherAndSetThePreview() {
        Activity activity = open();
        assertScreen(activity, false, false, false, R.drawable.preview_no_shadow);
        // The trace reaches every preview: none gives preview_no_shadow, hand alone
        // preview_hand_shadow, both dynamic switches preview_dial_hand_shadow, static
        // preview_hand_shadow again, and dial alone preview_dial_shadow.
        click(activity, R.id.switch1);
        assertScreen(activity, true, false, false, R.drawable.preview_hand_shadow);
        click(activity, R.id.switch2);
        assertScreen(activity, true, true, false, R.drawable.preview_dial_hand_shadow);
        click(activity, R.id.switch3);
        assertScreen(activity, false, false, true, R.drawable.preview_hand_shadow);
        // Turning the dial switch on clears static, which leaves dial alone; a second click turns
        // it off again.
        click(activity, R.id.switch2);
        assertScreen(activity, false, true, false, R.drawable.preview_dial_shadow);
        click(activity, R.id.switch2);
        assertScreen(activity, false, false, false, R.drawable.preview_no_shadow);
    }

    @Test
    public void sendToWatchSavesTheSwitchesAndSaysSo() {
        Activity activity = open();
        click(activity, R.id.switch2);
        click(activity, R.id.send_to_watch_button);

        assertEquals("Sent to Watch", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("sdsSwitchVal", false));
        // A new screen reads the saved value back, so the send also kept the switch state for the
        // next launch.
        assertScreen(open(), false, true, false, R.drawable.preview_dial_shadow);
    }

    @Test
    public void toggleAmbientModeSaysSo() {
        click(open(), R.id.toggle_amb_mode_button);
        assertEquals("Toggle Ambient Mode sent to Watch", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuHasItsSettingsItem() {
        Activity activity = open();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(settings));
        // An item with id 0 is not the settings item, and the false result marks it as not handled
        // here.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(0)));
    }
}
