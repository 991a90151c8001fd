/*
 * Stand-in for the Wearable Data Layer client (com.google.android.gms, play-services-wearable).
 * That package is served, but its client only talks to the Google Play services app on a device,
 * which is not here; this stand-in does the Data Layer's work in-process instead.
 */
package com.google.android.gms.common.api;

/** The result of a call, handed to its callback on the main thread. */
public abstract class PendingResult<R> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
