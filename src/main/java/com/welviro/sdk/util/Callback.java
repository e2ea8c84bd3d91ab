/*
 * Single-method callback that takes a response and an error together.
 */
package com.welviro.sdk.util;

public interface Callback<R, E> {
    void accept(R response, E error);
}
