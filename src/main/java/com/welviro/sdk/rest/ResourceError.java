/*
 * Carries a status code and message, set through the constructor or the setters, and formats both
 * in toString.
 */
package com.welviro.sdk.rest;

import android.annotation.SuppressLint;

import com.welviro.sdk.util.JsonModel;

/**
 * Json model containing information on errors found with a resource.
 */
@JsonModel
public class ResourceError {

    private int statusCode;
    private String errorMessage;

    /**
     * The no-argument constructor leaves statusCode at 0 and errorMessage null until the setters
     * fill them.
     */
    public ResourceError() {
    }

    public ResourceError(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Status code 404 with message Not found gives Resource Error { statusCode: 404,
        // errorMessage: Not found }.
        return String.format("Resource Error { statusCode: %d, errorMessage: %s }", statusCode,
                errorMessage);
    }
}
