/*
 * Stores a List<Long> in a Bundle as a long[] and reads it back as a new ArrayList.
 */
package com.welviro.oetouch.formatting;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class LongListBundles {

    public static void putLongList(String key, List<Long> longs, Bundle bundle) {
        // Each element is unboxed, so a null entry throws NullPointerException.
        long[] values = new long[longs.size()];
        for (int i=0, len=longs.size(); i<len; ++i) {
            values[i] = longs.get(i);
        }
        bundle.putLongArray(key, values);
    }

    public static List<Long> getLongList(String key, Bundle bundle) {
        // Returns null when the key holds no long array, but an empty list for a stored empty
        // array.
        List<Long> list = null;
        long[] array = bundle.getLongArray(key);
        if (array != null) {
            list = new ArrayList<Long>();
            for (long id : array) {
                list.add(id);
            }
        }
        return list;
    }
	
}
