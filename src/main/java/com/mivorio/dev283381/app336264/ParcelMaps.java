/*
 * Writes a String-keyed map of Parcelables into a Parcel and reads it back as a key array followed
 * by a Bundle that holds the values. Both methods use the same two-part order, so a writeMap
 * record can be read by readMap.
 */
package com.mivorio.dev283381.app336264;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelMaps {

    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Builds a map from the parcel data. Reads into a map where the keys are
     * Strings mapped to Parcelables.
     */
    public static Map readMap(Parcel in, Class clazz) {
        // A null parcel gives an empty map; each value is cast to clazz, so a value of another
        // type throws ClassCastException.
        HashMap map = new HashMap();
        if (in != null) {
            String[] keys = in.createStringArray();
            // The class loader of clazz is passed so that the Bundle can rebuild values of that
            // type.
            Bundle bundle = in.readBundle(clazz.getClassLoader());
            for (String key : keys) {
                map.put(key, clazz.cast(bundle.getParcelable(key)));
            }
        }
        return map;
    }

    /**
     * Writes a Map<String, Parcelable> in the parcel
     */
    public static void writeMap(Map map, Parcel dest) {
        // An empty or null map still writes an empty key array and an empty Bundle, so the reader
        // always finds both parts.
        if (map != null && map.size() > 0) {
            Set keys = map.keySet();
            Bundle bundle = new Bundle();
            for (Object key : keys) {
                // Keys must be Strings and values Parcelables, or these casts throw
                // ClassCastException.
                bundle.putParcelable((String) key, (Parcelable) map.get(key));
            }
            dest.writeStringArray((String[]) keys.toArray(new String[keys.size()]));
            dest.writeBundle(bundle);
        } else {
            dest.writeStringArray(EMPTY_STRINGS);
            dest.writeBundle(Bundle.EMPTY);
        }
    }
}
