/*
 * Stand-in for the Wearable Data Layer client (com.google.android.gms, play-services-wearable).
 * That package is served, but its client only talks to the Google Play services app on a device,
 * which is not here; this stand-in does the Data Layer's work in-process instead.
 */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.Collections;

public final class Wearable {

    public static final Api API = new Api();

    /** Puts an item and hands it, as one change, to every running WearableListenerService. */
    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            DataItem item = new DataItem() {
                @Override
                public Uri getUri() {
                    return request.getUri();
                }

                @Override
                public byte[] getData() {
                    return request.getData();
                }
            };
            DataEvent changed = () -> item;
            DataItemResult result = () -> item;
            WearableListenerService.deliver(new DataEventBuffer(Collections.singletonList(changed)));
            return new PendingResult<DataItemResult>() {
                @Override
                public void setResultCallback(ResultCallback<? super DataItemResult> callback) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
                }
            };
        }
    };

    private Wearable() {
    }
}
