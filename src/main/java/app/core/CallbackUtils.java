/*
 * Holds a handler that accepts an ItemSource and does nothing.
 */
package app.core;

public final class CallbackUtils {
    public static void handle(ItemSource source) { }
}
