/*
 * Holds per-session strings in static fields shared by the whole process. The fragment reads the
 * referrer to build analytics event keys and clears the referrer, session id and cached IP when
 * its view is destroyed for good. Cleared values become empty strings, not null.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

public class SessionState {
    private static Boolean enabled = false;

    private static String sessionId = "";
    private static String referrer = "";
    private static String cachedIp = "";

    public static void clearReferrer() {
        referrer = "";
    }

    public static void clearCachedIp() {
        cachedIp = "";
    }

    public static void clearSessionId() {
        sessionId = "";
    }

    public static String getReferrer() {
        return referrer;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setReferrer(String referrer) {
        SessionState.referrer = referrer;
    }

    public static void setSessionId(String sessionId) {
        SessionState.sessionId = sessionId;
    }

}
