/*
 * Subclasses NovoApplication with fixed settings: RestConfig(0), session domain welviro.com with
 * remember-me on, and app domain com.welviro.oetouch. It appends every state passed to
 * onSessionReady and every error passed to onSessionError to package-visible lists, which
 * SdkSessionTest polls with waitFor.
 */
package com.welviro.sdk;

import com.welviro.sdk.rest.RestConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's application as an app would subclass it, without OETApplication's session manager and
 * scanner; it records what the session reports.
 */
public class TestNovoApplication extends NovoApplication {

    final List<SessionState> readyStates = new ArrayList<>();
    final List<Exception> errors = new ArrayList<>();

    @Override
    protected RestConfig getRestConfig() {
        return new RestConfig(0);
    }

    @Override
    protected NovoSessionOptions getSessionOptions() {
        NovoSessionOptions options = new NovoSessionOptions();
        options.setDomain("welviro.com");
        options.setRememberMe(true);
        return options;
    }

    @Override
    protected String getDomain() {
        return "com.welviro.oetouch";
    }

    @Override
    protected void onSessionReady(NovoSession session, SessionState state) {
        readyStates.add(state);
    }

    @Override
    protected void onSessionError(Exception error) {
        errors.add(error);
    }
}
