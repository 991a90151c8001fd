/*
 * Stand-in for the Wearable Data Layer client (com.google.android.gms, play-services-wearable).
 * That package is served, but its client only talks to the Google Play services app on a device,
 * which is not here; this stand-in does the Data Layer's work in-process instead.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

/** An item as the Data Layer stores it: its uri (wear://, then the path) and its data. */
public interface DataItem {
    Uri getUri();

    byte[] getData();
}
