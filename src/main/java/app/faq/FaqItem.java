package app.faq;

/**
 * The body text shown under one FAQ question.
 */
public class FaqItem {
    private final String text;

    public FaqItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
