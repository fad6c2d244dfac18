package model;

/**
 * One row of the statistics summary: the texts of its title, value and unit columns.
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
