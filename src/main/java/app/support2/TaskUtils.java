/*
 * Final generic utility class exposing a static deliver method that takes a ResultCallback.
 */
package app.support2;

public final class TaskUtils<T> {
    public static void deliver(ResultCallback callback) {

    }
}
