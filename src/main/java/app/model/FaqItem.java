package app.model;

/**
 * One answer text shown under a FAQ group.
 */
public class FaqItem
{
    private final String text;

    public FaqItem(String text)
    {
        this.text = text;
    }

    public String getText()
    {
        return text;
    }
}
