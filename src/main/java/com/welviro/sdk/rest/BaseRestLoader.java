/*
 * Base AsyncTaskLoader for REST results that caches the last data, error and paging info and
 * exposes them through RestResult. A subclass registers a content URI built from its request URL,
 * and the ForceLoadContentObserver then reacts to notifications on that URI. onStartLoading
 * reloads only when content changed or nothing is cached. Reset clears all cached state and
 * removes the observer.
 */
package com.welviro.sdk.rest;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.StringUtils;

public abstract class BaseRestLoader<T> extends AsyncTaskLoader<T> implements RestResult {

    protected T data;
    protected Exception error;
    protected PagingInfo pagingInfo;
    protected ContentObserver observer;

    public BaseRestLoader(Context context) {
        super(context);
        // ForceLoadContentObserver calls onContentChanged on this loader. That forces a load while
        // the loader is started, or marks the content as changed for the next start.
        observer = new ForceLoadContentObserver();
    }

    @Override
    public void deliverResult(T data) {
        // Data arriving while isReset() is true is dropped. Otherwise it is cached, and forwarded to
        // super.deliverResult only when isStarted() is true.
        if (isReset()) {
            return;
        }

        this.data = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
    }

    @Override
    protected void onStartLoading() {
        // Calls forceLoad() when takeContentChanged() is true or nothing is cached. Otherwise it
        // re-sends the cached data through deliverResult.
        if (takeContentChanged() || data == null) {
            forceLoad();
        } else {
            deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels any in-flight background load; the cached data is kept, so a later start can
        // redeliver it without a new request.
        cancelLoad();
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        unregisterObserver();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Stops loading first so that no pending background result arrives after the fields are
        // cleared.
        onStopLoading();
        data = null;
        pagingInfo = null;
        error = null;
        unregisterObserver();
    }

    @Override
    public Exception getException() {
        return error;
    }

    @Override
    public PagingInfo getPagingInfo() {
        return pagingInfo;
    }

    @Override
    public boolean hasMorePages() {
        return false;
    }

    protected void registerObserver(String url) {
        // A blank URL registers nothing. Passing true also notifies for descendants of the built
        // content URI.
        if (!StringUtils.isAnyBlank(url)) {
            final Uri uri = RestLoaders.buildContentUri(url);
            getContext().getContentResolver().registerContentObserver(uri, true, observer);
        }
    }

    protected void unregisterObserver() {
        getContext().getContentResolver().unregisterContentObserver(observer);
    }
}
