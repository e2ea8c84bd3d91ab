/*
 * Re-exposes one generated styleable array through a nested class; the field holds the same array
 * object.
 */
package com.welviro.oetouch;

import com.usgsainc.oetouch.R;

/**
 * The app's styleable attribute arrays, under the names the custom views read them by.
 */
public final class AppAttrs {
    public static final class Styleable {
        /** 0 is the title text, 1 its colour. */
        public static final int[] TitledView = R.styleable.TitledView;
    }
}
