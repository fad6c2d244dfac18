// Stand-in for Firebase Remote Config's value type (firebase-config).
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigValue {
    long asLong();
}
