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
     * The same id under the name @UIOutlet(R.id.x) gives it.
     */
    int value() default 0;
    /**
     * Defaults to true when not given.
     */
    boolean required() default true;
}
