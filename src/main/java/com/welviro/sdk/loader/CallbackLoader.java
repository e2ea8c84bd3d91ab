package com.welviro.sdk.loader;

import android.content.Context;

/**
 * Defines a loader that notifies listeners when the load operation is complete. Subclasses should
 * provide a method call to deliver the load result that will notify registered listeners.
 * 
 * @param <R> The type of result returned by this loader
 */
public class CallbackLoader<R> implements Loader {

    private Context context;
    private LoadListener listener;
    private Object tag;

    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Only records the context and listener. Nothing loads until a subclass calls deliver.
     */
    @Override
    public void load(Context context, LoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Delivers the load result to any registered listeners.
     * 
     * @param data The loaded data
     * @param error Error that occurred when attempting to load the data
     */
    protected final void deliver(R data, Exception error) {
        // Results delivered before load is called are dropped. Each deliver call notifies again,
        // and the tag is read at that moment.
        if (listener != null) {
            listener.onComplete(this, new LoadResult(data, error, tag));
        }
    }
}
