/*
 * Receives named events with key/value Pair parameters; ContentLoader exposes one via
 * getEventLogger.
 */
package app.content;

import app.support2.Pair;

public interface EventLogger {

    void logEvent(String name, Pair<String, Object>... params);
}
