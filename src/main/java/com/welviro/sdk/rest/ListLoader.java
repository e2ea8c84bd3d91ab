/*
 * Loads a list of items from a ModelRequest and supports appending later pages. Each load runs the
 * request through RestCall and unwraps the items from the ItemsResult wrapper. When the wrapper
 * carries PagingInfo, the items are wrapped in a PagedList. deliverItems stores that PagingInfo. A
 * later hasMorePages call forces a load that requests the next page and puts the items already
 * loaded in front.
 */
package com.welviro.sdk.rest;

import android.content.Context;

import com.welviro.sdk.model.ItemsResult;
import com.welviro.sdk.model.PagedResult;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class ListLoader<I, W extends ItemsResult<I>> extends BaseRestLoader<List<I>> implements
        RestResult {

    private ModelRequest<I, W> source;

    public ListLoader(Context context, ModelRequest<I, W> source) {
        super(context);
        this.source = source;
    }

    @Override
    public void deliverResult(List<I> data) {
        // Routes every delivery through deliverItems so pagingInfo is refreshed from the delivered
        // list.
        deliverItems(data);
    }

    @Override
    public List<I> loadInBackground() {
        return loadList();
    }

    public List<I> loadList() {
        List<I> returnValue = null;

        // special case for loading more results
        if (this.pagingInfo != null) {
            // update the query with the new start index
            int newStartIndex = this.pagingInfo.getEndIndex() + 1;
            // With endIndex 19 and maxResults 20, the next request asks for startindex 20 and
            // maxresults 20.
            this.source.withReplacedQueryParameter("startindex", Integer.toString(newStartIndex));
            this.source.withReplacedQueryParameter("maxresults", Integer.toString(pagingInfo.getMaxResults()));
        }

        RestCall.Result2<W> call = new RestCall<W>(source).execute(getContext());
        this.error = call.error;

        W result = call.value;
        if (result != null) {
            returnValue = result.getItems();

            if (result instanceof PagedResult) {
                returnValue = new PagedList<I>(returnValue, ((PagedResult) result).getPagingInfo());
            }
        }

        // combine with what is currently in the list
        if (this.pagingInfo != null && CollectionUtils.isNotEmpty(this.data)) {
            if (returnValue != null) {
                // Earlier items go first, so 20 loaded plus 20 new give 40 in server order. When
                // the new list is a PagedList, it keeps the newest page's PagingInfo.
                returnValue.addAll(0, this.data);
            } else {
                // A failed further page keeps the items and paging info already loaded.
                returnValue = this.data;
            }
        }

        // Only a successful call registers the content observer for the request URL.
        if (this.error == null) {
            registerObserver(this.source.buildUrl());
        }

        return returnValue;
    }

    public void deliverItems(List<I> result) {
        if (isReset()) {
            // loader reset
            return;
        }

        this.pagingInfo = null;
        // A plain list clears pagingInfo, which ends paging; only a PagedList sets it.
        if (result != null && result instanceof PagedList) {
            this.pagingInfo = ((PagedList<I>) result).getPagingInfo();
        }
        this.data = result;

        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    public boolean hasMorePages() {
        boolean returnValue = false;

        if (pagingInfo != null) {
            returnValue = pagingInfo.areMoreResults();
            if (returnValue) {
                // Side effect: finding more results calls forceLoad().
                forceLoad();
            }
        }

        return returnValue;
    }

    public void deliverPage(List<I> results, PagingInfo pagingInfo) {
        // Wrapping the results lets deliverItems pick up the given PagingInfo.
        this.deliverItems(new PagedList<I>(results, pagingInfo));
    }

    /**
     * ArrayList copy of the items that also carries the page's PagingInfo, so deliverItems can
     * recover it from the delivered list.
     */
    private static class PagedList<T> extends ArrayList<T> {

        private PagingInfo pagingInfo;

        public PagedList(List<T> itemsToCopy, PagingInfo pagingInfo) {
            super(itemsToCopy);
            this.pagingInfo = pagingInfo;
        }

        public PagingInfo getPagingInfo() {
            return pagingInfo;
        }
    }
}
