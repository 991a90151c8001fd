package com.elvidor.pluto.aleem.classic;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * This is the watch-side reader of the data items that ClassicMobileActivity puts. It hands each
 * one to ClassicWearService as the local broadcast that the face's MessageReceiver listens for:
 * "/ShadowOption" as "shd_message" with the SHADOW value, "/ToggleAmbMode" as "amb_message".
 */
public class ClassicListenerService extends WearableListenerService {

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            DataItem item = event.getDataItem();
            String path = item.getUri().getPath();
            DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
            Intent messageIntent = new Intent(Intent.ACTION_SEND);
            if ("/ShadowOption".equals(path)) {
                messageIntent.putExtra("shd_message", dataMap.getInt("SHADOW"));
            } else if ("/ToggleAmbMode".equals(path)) {
                messageIntent.putExtra("amb_message", dataMap.getInt("AMBTOGGLE"));
            } else {
                continue;
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(messageIntent);
        }
    }
}
