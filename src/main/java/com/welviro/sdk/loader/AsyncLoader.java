/*
 * Runs buildResult on an AsyncTask background thread with the Context passed to load, then reports
 * the result on the main thread. If buildResult throws, the exception is stored through setError
 * and the result stays null. Both reach onResult first and then the listener as a LoadResult
 * carrying the tag.
 */
package com.welviro.sdk.loader;

import android.content.Context;
import android.os.AsyncTask;

public abstract class AsyncLoader<R> extends AsyncTask<Context, Void, R> implements Loader {

    private LoadListener listener;
    private Object tag;
    private Exception error;

    public AsyncLoader() {}

    @Override
    public void load(Context context, LoadListener listener) {
        this.listener = listener;
        // An AsyncTask can be executed only once, so calling load a second time on the same
        // instance throws IllegalStateException.
        execute(context);
    }

    @Override
    public void setTag(Object tag) {
        this.tag = tag;
    }

    protected abstract R buildResult(Context context) throws Exception;

    protected void onResult(R result, Exception error) {
        // do nothing
    }

    protected final void setError(Exception error) {
        this.error = error;
    }

    @Override
    protected final R doInBackground(Context... params) {
        R result = null;

        try {
            result = buildResult(params[0]);
        } catch (Exception e) {
            setError(e);
        }

        return result;
    }

    @Override
    protected final void onPostExecute(R result) {
        super.onPostExecute(result);

        onResult(result, error);

        if (listener != null) {
            listener.onComplete(this, new LoadResult(result, error, tag));
        }
    }
}
