package crosspromotion;

/**
 * A row of the cross_promotions table: targetPackage is the app that promoted this one, utcTime
 * when the row was written.
 */
public record CrossPromotionRecord(long id, String targetPackage, long utcTime) {
}
