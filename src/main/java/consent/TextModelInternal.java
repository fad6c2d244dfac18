/*
 * Holds display-ready text as CharSequence values, so styled spans can be kept, along with a
 * secondary line, bullet lines, a color int and a size. All fields are final and set once by the
 * constructor, and nothing here reads JSON.
 */
package consent;

import java.util.List;

public class TextModelInternal {

    private final CharSequence text;
    private final CharSequence secondaryText;
    /**
     * The list is stored by reference, so later changes made through the caller's list show up in
     * getBulletList.
     */
    private final List<CharSequence> bulletList;
    private final int textColor;
    private final int textSizeSp;

    /**
     * Performs no validation, so null text or a null bullet list is stored and returned unchanged.
     */
    public TextModelInternal(CharSequence text,
                      CharSequence secondaryText,
                      List<CharSequence> bulletList,
                      int textColor,
                      int textSizeSp) {
        this.text = text;
        this.secondaryText = secondaryText;
        this.bulletList = bulletList;
        this.textColor = textColor;
        this.textSizeSp = textSizeSp;
    }

    public List<CharSequence> getBulletList() {
        return bulletList;
    }

    public CharSequence getSecondaryText() {
        return secondaryText;
    }

    public CharSequence getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSizeSp() {
        return textSizeSp;
    }

    @Override
    public String toString() {
        // Concatenation calls toString on each CharSequence, so any span styling is dropped from
        // this output.
        return "TextModelInternal{"
                + "text=" + text
                + ", secondaryText=" + secondaryText
                + ", bulletList=" + bulletList
                + ", textColor=" + textColor
                + ", textSizeSp=" + textSizeSp
                + '}';
    }

}
