package com.welviro.sdk.rest;

/**
 * A server's refusal of a call, with the error it answered.
 */
public class ResourceException extends Exception {

    private final ResourceError error;

    public ResourceException(ResourceError error) {
        super(error.getErrorMessage() != null ? error.getErrorMessage() : error.toString());
        this.error = error;
    }

    public ResourceError getError() {
        return error;
    }
}
