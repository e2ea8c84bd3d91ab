package com.welviro.sdk.loader;

/**
 * Represents the result returned by a {@link Loader}, containing the resulting data and/or any
 * exception that occurred, along with any associated tag that the object was registered with.
 */
public class LoadResult {

    private final Object data;
    private final Object tag;
    private final Exception error;

    public LoadResult(Object data, Exception error, Object tag) {
        this.data = data;
        this.error = error;
        this.tag = tag;
    }

    /**
     * Unchecked cast. Asking for the wrong type throws ClassCastException where the caller uses
     * the value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getTag() {
        return (T) tag;
    }

    public Exception getError() {
        return error;
    }

    /**
     * Depends only on error; data may still be null on success.
     */
    public boolean isSuccess() {
        return error == null;
    }

    public boolean isFailure() {
        return error != null;
    }
}
