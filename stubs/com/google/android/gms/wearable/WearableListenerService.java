/*
 * Stand-in for the Wearable Data Layer client (com.google.android.gms, play-services-wearable).
 * That package is served, but its client only talks to the Google Play services app on a device,
 * which is not here; this stand-in does the Data Layer's work in-process instead.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A watch-side service that the Data Layer hands changed items to. Every running one receives
 * every item that a connected client puts, on the main thread.
 */
public abstract class WearableListenerService extends Service {
    private static final Set<WearableListenerService> RUNNING = new CopyOnWriteArraySet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        RUNNING.add(this);
    }

    @Override
    public void onDestroy() {
        RUNNING.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    static void deliver(DataEventBuffer dataEvents) {
        Handler main = new Handler(Looper.getMainLooper());
        for (WearableListenerService service : RUNNING) {
            main.post(() -> service.onDataChanged(dataEvents));
        }
    }
}
