package com.welviro.sdk.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Retained at runtime so the annotation can be read through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface UIOutlet {
    int viewId();
    /**
     * Defaults to true when not given.
     */
    boolean required() default true;
}
