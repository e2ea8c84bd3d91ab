package com.welviro;

import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server on a free port of this machine and points the app's platform URL
 * and YouTube API URL settings at it, so that test runs in parallel don't share a port.
 */
public final class TestServer {
    private TestServer() {
    }

    public static StubServer start() throws Exception {
        StubServer server = StubServer.start(0);
        android.app.Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData.putString("com.welviro.sdk.PlatformURL", "http://127.0.0.1:" + server.getPort() + "/");
        info.metaData.putString("com.welviro.oetouch.YouTubeApiURL", "http://127.0.0.1:" + server.getPort());
        return server;
    }
}
