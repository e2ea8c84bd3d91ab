package com.welviro.oetouch.managers;

import android.os.Looper;

import com.welviro.sdk.loader.LoadResult;
import com.welviro.sdk.loader.Loader;

import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs an sdk Loader the way FragmentLoaderManager does and waits for its result on the main
 * looper.
 */
final class Loads {

    private Loads() {
    }

    static LoadResult run(Loader loader) {
        final LoadResult[] result = new LoadResult[1];
        loader.load(RuntimeEnvironment.getApplication(), new Loader.LoadListener() {
            @Override
            public void onComplete(Loader completed, LoadResult loadResult) {
                result[0] = loadResult;
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("loader did not finish", result[0] != null);
        return result[0];
    }
}
