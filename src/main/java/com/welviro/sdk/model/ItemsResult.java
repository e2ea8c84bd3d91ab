package com.welviro.sdk.model;

import java.util.List;

/**
 * Defines an object that returns a list of items.  This is important for when the
 * json response from the server does not represent a "clean" JSON List response.<br/>
 * For example,<br/>
 * <pre>
 * {
 *    items: [ ... ]
 * }
 * 
 * vs.
 * 
 * [ ... ]
 * </pre>
 * 
 * @param <I> The type of items
 */
public interface ItemsResult<I> {

    /**
     * ListLoader takes its returned list from here.
     */
    List<I> getItems();
}
