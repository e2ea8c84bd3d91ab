package com.welviro.sdk.rest;

import com.welviro.sdk.model.ItemsResult;

/**
 * A request for a list endpoint: the response is the wrapper W holding items of type I.
 */
public class ModelRequest<I, W extends ItemsResult<I>> extends Request<W> {

    public ModelRequest(HttpMethod method, String path, Class<W> wrapperType) {
        super(method, path, wrapperType);
    }

    public static <I, W extends ItemsResult<I>> ModelRequest<I, W> getModel(String path, Class<I> itemType,
            Class<W> wrapperType) {
        return new ModelRequest<>(HttpMethod.GET, path, wrapperType);
    }

    public static <I, W extends ItemsResult<I>> ModelRequest<I, W> deleteModel(String path, Class<I> itemType,
            Class<W> wrapperType) {
        return new ModelRequest<>(HttpMethod.DELETE, path, wrapperType);
    }

    public ModelRequest<I, W> withAppendedPath(String segment) {
        appendPath(segment);
        return this;
    }

    public ModelRequest<I, W> withQueryParameter(String name, String value) {
        addQueryParameter(name, value);
        return this;
    }

    public ModelRequest<I, W> withReplacedQueryParameter(String name, String value) {
        return withQueryParameter(name, value);
    }
}
