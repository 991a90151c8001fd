/*
 * Stand-in for the Wearable Data Layer client (com.google.android.gms, play-services-wearable).
 * That package is served, but its client only talks to the Google Play services app on a device,
 * which is not here; this stand-in does the Data Layer's work in-process instead.
 */
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/** The changes that one delivery hands to a listener. */
public class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
