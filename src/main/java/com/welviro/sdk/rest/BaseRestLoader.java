package com.welviro.sdk.rest;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.support.v4.content.a_2;
import android.support.v4.content.o;

import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.StringUtils;

/**
 * Caches the last data, error and paging info. After a successful load it watches a content URI
 * built from the request URL.
 */
public abstract class BaseRestLoader<T> extends a_2<T> implements RestResult {

    protected T data;
    protected Exception error;
    protected PagingInfo pagingInfo;
    protected ContentObserver observer;

    public BaseRestLoader(Context context) {
        super(context);
        observer = new o.a();
    }

    @Override
    public void b(T data) {
        // Data arriving while q() is true is dropped. Otherwise it is cached, and forwarded to
        // super.b only when o() is true.
        if (q()) {
            return;
        }

        this.data = data;

        if (o()) {
            super.b(data);
        }
    }

    @Override
    protected void a() {
        super.a();
    }

    @Override
    protected void i() {
        // Calls t() when y() is true or nothing is cached. Otherwise it re-sends the cached data
        // through b.
        if (y() || data == null) {
            t();
        } else {
            b(data);
        }
    }

    @Override
    protected void j() {
        s();
    }

    @Override
    public void a(T data) {
        super.a(data);
        unregisterObserver();
    }

    @Override
    protected void k() {
        super.k();

        j();
        // Clearing pagingInfo stops ListLoader's next load from replacing paging parameters or
        // merging earlier items.
        data = null;
        pagingInfo = null;
        error = null;
        unregisterObserver();
    }

    @Override
    public Exception getError() {
        return error;
    }

    @Override
    public PagingInfo getPagingInfo2() {
        return pagingInfo;
    }

    @Override
    public boolean hasMoreResults() {
        // Single-object loaders never page; ListLoader overrides this.
        return false;
    }

    protected void registerObserver(String url) {
        if (!StringUtils.isAnyBlank(url)) {
            final Uri uri = RestLoaders.buildContentUri(url);
            // notifyForDescendants is true, so changes to URIs below this one also notify the
            // observer.
            m().getContentResolver().registerContentObserver(uri, true, observer);
        }
    }

    protected void unregisterObserver() {
        m().getContentResolver().unregisterContentObserver(observer);
    }
}
