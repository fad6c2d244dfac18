/*
 * Lets callers wait for remote config to load or fail, query that state, and read values by key.
 */
package app.splash;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

public interface RemoteConfigSource {
    void addListener(ConfigListener configListener);

    boolean isFailed();

    boolean isActivated();

    FirebaseRemoteConfigValue getValue(String key);
}
