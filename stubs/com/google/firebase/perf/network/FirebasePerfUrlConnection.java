// Stand-in for Firebase Performance Monitoring's URL-connection wrapper (firebase-perf): hands the connection back unmeasured.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
