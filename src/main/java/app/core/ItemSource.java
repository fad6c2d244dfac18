package app.core;

/**
 * Marks an object PurchasesManager keeps as an acknowledgement listener.
 */
public interface ItemSource {
}
