/*
 * Implemented by results that carry PagingInfo alongside their loaded items.
 */
package com.welviro.sdk.model;

public interface PagedResult {
    
    PagingInfo getPagingInfo();
}
