package com.welviro.sdk.rest;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.o;

import com.welviro.sdk.model.ItemsResult;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.StringUtils;

import java.util.List;

/**
 * Helper methods for creating {@link RestResult} loaders and reading their results.
 */
public class RestLoaders {

    public static <T> o<T> createObjectLoader(Context context, Request<T> source) {
        return new ObjectLoader<T>(context, source);
    }

    public static <I, W extends ItemsResult<I>> o<List<I>> createListLoader(Context context,
            ModelRequest<I, W> source) {
        return new ListLoader<I, W>(context, source);
    }

    /**
     * Loaders that do not implement RestResult report no error, so isSuccessful is true for them.
     */
    public static Exception getError(o<?> loader) {
        return loader instanceof RestResult ? ((RestResult) loader).getError() : null;
    }

    public static boolean isSuccessful(o<?> loader) {
        return getError(loader) == null;
    }

    public static PagingInfo getPagingInfo(o<?> loader) {
        return loader instanceof RestResult ? ((RestResult) loader).getPagingInfo2() : null;
    }

    /**
     * For a ListLoader this has a side effect: it calls t() when more results remain.
     */
    public static boolean hasMore(o<?> loader) {
        return loader instanceof RestResult ? ((RestResult) loader).hasMoreResults() : false;
    }

    public static Uri buildContentUri(String url) {
        if (StringUtils.isAnyBlank(url)) {
            return null;
        }

        return Uri.parse("content://" + url);
    }
}
