/*
 * Loads a single object by running a Request through RestCall. It stores the call's error for
 * getException and registers a content observer on the request URL only after a success.
 */
package com.welviro.sdk.rest;

import android.content.Context;

public class ObjectLoader<T> extends BaseRestLoader<T> implements RestResult {

    private Request<T> source;

    public ObjectLoader(Context context, Request<T> source) {
        super(context);
        this.source = source;
    }

    @Override
    public T loadInBackground() {
        RestCall.Result2<T> call = new RestCall<T>(source).execute(getContext());
        this.error = call.error;

        if (this.error == null) {
            registerObserver(this.source.buildUrl());
        }

        return call.value;
    }
}
