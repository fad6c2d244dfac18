package model;

/**
 * One statistics row: a title, its value and the unit the value is given in.
 */
public class SummaryItem {
    private final String title;
    private final String value;
    private final String unit;

    public SummaryItem(String title, String value, String unit) {
        this.title = title;
        this.value = value;
        this.unit = unit;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
