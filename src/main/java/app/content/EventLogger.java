package app.content;

import common.Param;

/**
 * Receives a named event with any number of key-value params, including none.
 */
public interface EventLogger {

    void logEvent(String name, Param<String, Object>... params);
}
