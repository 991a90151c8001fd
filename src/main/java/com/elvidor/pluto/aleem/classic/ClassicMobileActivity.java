/*
 * Phone-side settings screen that lets the user pick a shadow option and send it to a connected
 * watch, or send an ambient-mode toggle, through the Wearable Data Layer. onCreate restores three
 * switch states from shared preferences and wires listeners that keep the switches consistent and
 * swap a preview image. It also builds a GoogleApiClient, which onStart connects and onStop
 * disconnects. Pressing send folds the switches into one integer in shdOption, writes it as a data
 * item at /ShadowOption, and saves the switch states back to the same preferences file. The
 * ambient button writes a data item at /ToggleAmbMode instead.
 */
package com.elvidor.pluto.aleem.classic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class ClassicMobileActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    DataApi.DataListener {


    /**
     * Preferences file name shared by the restore in onCreate and the save in the send handler,
     * which must both use the keys sdsSwitchVal, shsSwitchVal and hsSwitchVal.
     */
    public static final String PREFS_NAME = "PaperFreeWatchFile";

    private Switch sdsSwitch;
    private Switch shsSwitch;
    private Switch hsSwitch;

    private TextView disclaimer;

    private int shdOption = 0; // 0: none, 1: hand, 2: dial, 3: hand and dial, 4: static hand
    /**
     * These hold the saved switch states only long enough to seed the switches in onCreate; later
     * code reads the Switch widgets directly.
     */
    private boolean hsSwitchVal = false;
    private boolean shsSwitchVal = false;
    private boolean sdsSwitchVal = false;

    private Toast toast;

    private Resources resources;

    /**
     * Set as the last step of onCreate, so the ambient button sends only once the client and views
     * exist.
     */
    private boolean onCreateDone = false;

    private ImageView switchImg;


    private GoogleApiClient googleApiClient;
    private String nodeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        addListenerOnSendButton();
        addListenerOnToggleAmbModeButton();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Missing keys default to false, so a first launch starts with all switches off and the
        // no-shadow preview.
        sdsSwitchVal = prefs.getBoolean("sdsSwitchVal", false);
        shsSwitchVal = prefs.getBoolean("shsSwitchVal", false);
        hsSwitchVal = prefs.getBoolean("hsSwitchVal", false);


        switchImg = findViewById(R.id.imageView);

        hsSwitch = findViewById(R.id.switch1);
        hsSwitch.setText(Html.fromHtml(getString(R.string.enable_hand_shadow)));
        // The listeners are attached further down, so these setChecked calls fire no callbacks;
        // the block after the listeners sets track drawables and the preview by hand for the same
        // reason.
        hsSwitch.setChecked(hsSwitchVal);

        sdsSwitch = findViewById(R.id.switch2);
        sdsSwitch.setText(Html.fromHtml(getString(R.string.enable_sd_shadow)));
        sdsSwitch.setChecked(sdsSwitchVal);


        shsSwitch = findViewById(R.id.switch3);
        shsSwitch.setText(Html.fromHtml(getString(R.string.enable_stat_hand_shadow)));
        shsSwitch.setChecked(shsSwitchVal);


        disclaimer = findViewById(R.id.textView);
        disclaimer.setText(Html.fromHtml(getString(R.string.batt_disclaimer)));


        resources = getResources();

        // Checking hand shadow unchecks static hand shadow first. That nested setChecked fires the
        // static listener, which sets the no-shadow preview, and the image chosen afterward here
        // overwrites it.
        hsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){

                    hsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_on));
                    shsSwitch.setChecked(false);

                    // With both hand and dial checked the combined preview shows; for example,
                    // dial already on and hand turned on gives preview_dial_hand_shadow.
                    if(sdsSwitch.isChecked()) switchImg.setImageResource(R.drawable.preview_dial_hand_shadow);
                    else switchImg.setImageResource(R.drawable.preview_hand_shadow);
                }
                else{
                    hsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_off));
                    if(sdsSwitch.isChecked()) switchImg.setImageResource(R.drawable.preview_dial_shadow);
                    else switchImg.setImageResource(R.drawable.preview_no_shadow);

                }
            }
        });

        sdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){

                    sdsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_on));
                    shsSwitch.setChecked(false);

                    if(hsSwitch.isChecked()) switchImg.setImageResource(R.drawable.preview_dial_hand_shadow);
                    else switchImg.setImageResource(R.drawable.preview_dial_shadow);
                }
                else{
                    sdsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_off));
                    if(hsSwitch.isChecked()) switchImg.setImageResource(R.drawable.preview_hand_shadow);
                    else switchImg.setImageResource(R.drawable.preview_no_shadow);

                }
            }
        });

        // Static hand shadow excludes both other options. Its two setChecked(false) calls can each
        // fire their own listener and change the preview, so the preview is set last so that it
        // takes effect.
        shsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){

                    shsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_on));
                    hsSwitch.setChecked(false);
                    sdsSwitch.setChecked(false);
                    switchImg.setImageResource(R.drawable.preview_hand_shadow);
                }
                else{
                    shsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_off));
                    switchImg.setImageResource(R.drawable.preview_no_shadow);

                }
            }
        });



        // Rebuilds track drawables and the preview from the restored state, mirroring what the
        // listeners would have produced. When dial is on, the static track is set to off.
        if(sdsSwitch.isChecked()){
            sdsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_on));
            shsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_off));

            if(hsSwitch.isChecked()) {
                hsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_on));
                switchImg.setImageResource(R.drawable.preview_dial_hand_shadow);

            }
            else{
                hsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_off));
                switchImg.setImageResource(R.drawable.preview_dial_shadow);
            }

        }

        else{
            sdsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_off));

            if(hsSwitch.isChecked()) {
                hsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_on));
                switchImg.setImageResource(R.drawable.preview_hand_shadow);

            }
            else if(shsSwitch.isChecked()){
                shsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_on));
                hsSwitch.setTrackDrawable(resources.getDrawable(R.drawable.track_off));

                switchImg.setImageResource(R.drawable.preview_hand_shadow);

            }
            else {
                hsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_off));
                shsSwitch.setTrackDrawable( resources.getDrawable(R.drawable.track_off));

                switchImg.setImageResource(R.drawable.preview_no_shadow);
            }
        }


        // Built but not connected here; onStart connects it, and both send paths also call connect
        // when it is not connected.
        googleApiClient = new GoogleApiClient.Builder( this )
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();


        onCreateDone = true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_classic_mobile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void addListenerOnSendButton() {


        final Button btnSend = findViewById(R.id.send_to_watch_button);

        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int sCount = 0;
                while (nodeId == null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 100); //100 milliseconds

                    sCount++;
                    if (sCount >= 10) {
                        break;
                    }
                }

                // Hand takes precedence over static in this encoding. For example, hand and dial
                // on gives 3; hand and dial off with static on gives 4; all off gives 0.
                if(hsSwitch.isChecked()){

                    if(sdsSwitch.isChecked()) shdOption = 3;
                    else shdOption = 1;
                }
                else{
                    if(sdsSwitch.isChecked()) shdOption = 2;

                    else if(shsSwitch.isChecked()) shdOption = 4;

                    else shdOption = 0;

                }




                // Sends before saving, so the preferences record what was just sent; apply writes
                // them in the background.
                sendOptions();
                SharedPreferences settings = getSharedPreferences(ClassicMobileActivity.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                editor.putBoolean("sdsSwitchVal", sdsSwitch.isChecked());
                editor.putBoolean("shsSwitchVal", shsSwitch.isChecked());
                editor.putBoolean("hsSwitchVal", hsSwitch.isChecked());
                editor.apply();

                toast = Toast.makeText(ClassicMobileActivity.this,"Sent to Watch",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }
        });
    }

    /**
     * Attached during onCreate before the client exists, hence the onCreateDone check before
     * sending; the toast appears on every click.
     */
    public void addListenerOnToggleAmbModeButton() {
        final ImageButton btnToggleAmbMode = findViewById(R.id.toggle_amb_mode_button);

        btnToggleAmbMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onCreateDone) toggleAmbMode();
                toast = Toast.makeText(ClassicMobileActivity.this,"Toggle Ambient Mode sent to Watch",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

    }

    /**
     * Writes a data item at /ToggleAmbMode with a fixed AMBTOGGLE of 0. The random ATRANDOM value
     * makes each request's contents differ, since the Data Layer reports a change to listeners
     * only when an item's data actually changes.
     */
    private void toggleAmbMode() {
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/ToggleAmbMode");
        putDataMapRequest.getDataMap().putInt("AMBTOGGLE", 0);
        putDataMapRequest.getDataMap().putDouble("ATRANDOM", Math.random());

        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        // connect() starts the connection and returns at once.
        if( googleApiClient!=null && !googleApiClient.isConnected() )
            googleApiClient.connect();
        Wearable.DataApi.putDataItem(googleApiClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                    }
                });
    }

    /**
     * Same pattern as toggleAmbMode but on /ShadowOption, carrying shdOption under SHADOW, so
     * shdOption must be set before this is called. SHDRANDOM forces a fresh change even when the
     * same option is sent twice.
     */
    private void sendOptions() {
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/ShadowOption");
        putDataMapRequest.getDataMap().putInt("SHADOW", shdOption);
        putDataMapRequest.getDataMap().putDouble("SHDRANDOM", Math.random());

        PutDataRequest request = putDataMapRequest.asPutDataRequest();
        if( googleApiClient!=null && !googleApiClient.isConnected() )
            googleApiClient.connect();
        Wearable.DataApi.putDataItem(googleApiClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                    }
                });
    }

    /**
     * The connection callbacks and the data listener do nothing, and the send methods do not wait
     * for onConnected.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {

    }

    /**
     * On failure, disconnects only if a connection is reported as open; otherwise nothing happens.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if( googleApiClient !=null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }


    /**
     * Connect and disconnect are paired with onStart and onStop, tying the client's connection to
     * the activity being visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if( googleApiClient!=null && !googleApiClient.isConnected() )
        {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if( googleApiClient!=null && googleApiClient.isConnected() )
        {
            googleApiClient.disconnect();
        }
    }


}
