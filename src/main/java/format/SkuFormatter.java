package format;

/**
 * A formatter for SKU price texts; PurchasesManager keeps one per text style.
 */
public class SkuFormatter {
    public static SkuFormatter create() {
        return new SkuFormatter();
    }
}
