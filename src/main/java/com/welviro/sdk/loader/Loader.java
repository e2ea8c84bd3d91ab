/*
 * Starts a load with a Context and reports a tagged LoadResult to a listener.
 */
package com.welviro.sdk.loader;

import android.content.Context;

public interface Loader {

    interface LoadListener {

        void onComplete(Loader loader, LoadResult result);
    }

    void setTag(Object tag);

    void load(Context context, LoadListener listener);
}
