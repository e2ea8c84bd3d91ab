package com.welviro.sdk.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class CollectionUtils {

    /**
     * <p>Checks if a collection is not empty.</p>
     *
     * @param collection the collection to check, may be null.
     * @return true if not empty, false otherwise.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        // A null collection counts as empty.
        return collection != null && collection.size() > 0;
    }

    /**
     * <p>Checks if a map is not empty.</p>
     *
     * @param map the map to check, may be null.
     * @return true if not empty, false otherwise.
     */
    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && map.size() > 0;
    }

    /**
     * <p>Checks if a collection is empty.</p>
     *
     * @param collection the collection to check, may be null.
     * @return true if empty, false otherwise.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return !isNotEmpty(collection);
    }

    @SuppressWarnings("unused")
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    /**
     * Comma-separated without spaces, skipping null elements; [a, null, b] gives "a,b", and a null
     * collection gives "".
     */
    public static String join(Collection<?> collection) {
        StringBuilder builder = new StringBuilder();
        if(collection != null) {
            // Becomes true once an element has been written, so commas go only between elements.
            boolean first = false;
            for(Object o : collection) {
                if(o != null) {
                    if(first) {
                        builder.append(',');
                    }
                    first = true;
                    builder.append(o.toString());
                }
            }
        }
        return builder.toString();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void setAdapterItems(ArrayAdapter<T> adapter, Collection<T> items) {
        adapter.clear();
        if(UIUtils.isSdkAtLeast11()) {
            adapter.addAll(items);
        } else {
            for(T item : items) {
                adapter.add(item);
            }
        }
    }

    /**
     * An ArrayList is returned as the same instance, so changes affect the caller's list. Other
     * lists are copied, and null gives a new empty list.
     */
    public static <T> ArrayList<T> toArrayList(List<T> list) {
        ArrayList<T> arrayList;
        if(list == null) {
            arrayList = new ArrayList<T>();
        } else if(list instanceof ArrayList<?>) {
            //noinspection unchecked
            arrayList = (ArrayList<T>) list;
        } else {
            arrayList = new ArrayList<T>(list);
        }
        return arrayList;
    }

    @SafeVarargs
    public static <T> List<T> asArrayList(T... items) {
        ArrayList<T> list = new ArrayList<>();
        if(items != null) {
            Collections.addAll(list, items);
        }
        return list;
    }
}
