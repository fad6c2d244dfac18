/*
 * Callback that receives the screen on which queued work should run.
 */
package app.core;

import app.base.ManagedScreen;

public interface ActivityCallback {
    void onActivity(ManagedScreen screen);
}
