package com.welviro.sdk.rest;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.welviro.sdk.model.ItemsResult;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.StringUtils;

import java.util.List;

/**
 * Helper methods for creating {@link RestResult} loaders and reading their results.
 */
public class RestLoaders {

    public static <T> Loader<T> createObjectLoader(Context context, Request<T> source) {
        return new ObjectLoader<T>(context, source);
    }

    public static <I, W extends ItemsResult<I>> Loader<List<I>> createListLoader(Context context,
            ModelRequest<I, W> source) {
        return new ListLoader<I, W>(context, source);
    }

    /**
     * Loaders that do not implement RestResult report no error, so isSuccessful is true for them.
     */
    public static Exception getError(Loader<?> loader) {
        return loader instanceof RestResult ? ((RestResult) loader).getException() : null;
    }

    public static boolean isSuccessful(Loader<?> loader) {
        return getError(loader) == null;
    }

    public static PagingInfo getPagingInfo(Loader<?> loader) {
        return loader instanceof RestResult ? ((RestResult) loader).getPagingInfo() : null;
    }

    /**
     * For a ListLoader this has a side effect: it calls forceLoad() when more results remain.
     */
    public static boolean hasMore(Loader<?> loader) {
        return loader instanceof RestResult ? ((RestResult) loader).hasMorePages() : false;
    }

    /**
     * Asks a list loader for its next page; false when there is none.
     */
    public static boolean loadMore(Loader<?> loader) {
        return hasMore(loader);
    }

    public static Uri buildContentUri(String url) {
        if (StringUtils.isAnyBlank(url)) {
            return null;
        }

        return Uri.parse("content://" + url);
    }
}
