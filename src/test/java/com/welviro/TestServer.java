package com.welviro;

import android.content.pm.ApplicationInfo;

import com.welviro.oetouch.ui.SignedInApp;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server on a free port of this machine before each test and stops it after,
 * and points the app's platform URL and YouTube API URL settings at it, so that test runs in
 * parallel don't share a port.
 */
public final class TestServer extends ExternalResource {
    private StubServer server;

    /** The running test's server. */
    public StubServer get() {
        return server;
    }

    @Override
    protected void before() throws Exception {
        server = StubServer.start(0);
        android.app.Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData.putString("com.welviro.sdk.PlatformURL", "http://127.0.0.1:" + server.getPort() + "/");
        info.metaData.putString("com.welviro.oetouch.YouTubeApiURL", "http://127.0.0.1:" + server.getPort());
    }

    @Override
    protected void after() {
        // the test's queued work (a result can queue more) ends while the test's app still stands:
        // a task that outlives it opens the provider for the next test with this test's files
        SignedInApp.drainTasks();
        SignedInApp.drainTasks();
        server.stop();
    }
}
