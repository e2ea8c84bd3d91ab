/*
 * JSON model describing one page of a server result: the total item count, the start and end
 * indexes of the page, the page size and a query identifier.
 */
package com.welviro.sdk.model;

import com.welviro.sdk.util.JsonModel;

@JsonModel
public class PagingInfo {
    private int totalItems;
    private int startIndex;
    private int endIndex;
    private String queryId;
    private int maxResults;
    
    public int getTotalItems() {
        return totalItems;
    }
    
    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }
    
    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getStartIndex() {
        return startIndex;
    }
    
    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }
    
    public int getEndIndex() {
        return endIndex;
    }
    
    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }
    
    public String getQueryId() {
        return queryId;
    }
    
    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }

    /**
     * Treats endIndex as the last zero-based index loaded. With endIndex 19 and totalItems 50, 20
     * < 50 gives true; with endIndex 49, 50 < 50 gives false.
     */
    public boolean areMoreResults() {
        return (this.endIndex+1) < this.totalItems;
    }
}
