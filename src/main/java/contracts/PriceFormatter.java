package contracts;

/**
 * Turns a SKU's position in the billing helper's list into the label PurchasesManager records
 * for the buy (the price label and subscription event).
 */
public class PriceFormatter {
    /**
     * An unknown position gives an empty label, which addSubscriptionEvent ignores.
     */
    public static String formatLabel(Integer position) {
        return position == null ? "" : "sku" + position;
    }
}
