/*
 * Hands the credits check to SessionManager, so the answer follows that class's current session.
 */
package com.welviro.oetouch.managers;

/**
 * Features the signed-in account may use.
 */
public class FeatureManager {

    /**
     * Whether negative quantities (credits) may be entered, as the session's user allows.
     */
    public static boolean canUseCredits() {
        return SessionManager.canUseCredits();
    }
}
