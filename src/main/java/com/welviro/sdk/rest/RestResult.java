package com.welviro.sdk.rest;

import com.welviro.sdk.model.PagingInfo;

public interface RestResult {

    /**
     * Error from the last load, or null when it succeeded.
     */
    Exception getException();

    /**
     * @return The page info, or {@code null} if the loaded result carries no paging info
     */
    PagingInfo getPagingInfo();

    /**
     * Gets whether there are more pages
     * 
     * @return {@code true} if there are more, {@code false} otherwise
     */
    boolean hasMorePages();
}
