package com.welviro.sdk.rest;

import android.content.Context;

import com.welviro.sdk.loader.AsyncLoader;

/**
 * A {@link RestCall} run as a background loader: the result is the call's value, its error the
 * load's error.
 */
public class RestTask<T> extends AsyncLoader<T> {

    private final RestCall<T> call;

    public RestTask(RestCall<T> call) {
        this.call = call;
    }

    public RestTask(Request<T> request) {
        this(new RestCall<>(request));
    }

    @Override
    protected T buildResult(Context context) throws Exception {
        RestCall.Result<T> result = call.execute(context);
        if (result.error != null) {
            throw result.error;
        }
        return result.value;
    }
}
