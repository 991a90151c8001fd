/*
 * Stand-in for the Wearable Data Layer client (com.google.android.gms, play-services-wearable).
 * That package is served, but its client only talks to the Google Play services app on a device,
 * which is not here; this stand-in does the Data Layer's work in-process instead.
 */
package com.google.android.gms.wearable;

import android.os.Bundle;
import android.os.Parcel;

/** Typed values by key; toByteArray and fromByteArray carry them as an item's data. */
public class DataMap {
    private final Bundle values = new Bundle();

    public void putInt(String key, int value) {
        values.putInt(key, value);
    }

    public void putDouble(String key, double value) {
        values.putDouble(key, value);
    }

    public int getInt(String key) {
        return values.getInt(key);
    }

    public byte[] toByteArray() {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(values);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            DataMap map = new DataMap();
            map.values.putAll(parcel.readBundle(DataMap.class.getClassLoader()));
            return map;
        } finally {
            parcel.recycle();
        }
    }
}
