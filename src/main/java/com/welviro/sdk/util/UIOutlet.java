package com.welviro.sdk.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Retained at runtime so the annotation can be read through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UIOutlet {
    int viewId() default 0;
    /**
     * The same id under the names other callers write: @UIOutlet(R.id.x) and @UIOutlet(a = R.id.x).
     */
    int value() default 0;
    int a() default 0;
    /**
     * Defaults to true when not given.
     */
    boolean required() default true;
}
