/*
 * Gson-mapped styled text made of a main and a secondary string, bullet entries that are
 * themselves TextModels, links, partial text segments, additional format entries, a hex color and
 * a size. Only color and size are converted on read, so callers get 0 instead of null for both
 * when they are unset.
 */
package consent;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TextModel {

    @SerializedName("additionaltexts")
    @Expose
    private List<FormatModel> additionalTexts;
    @SerializedName("bulletlist")
    @Expose
    private List<TextModel> bulletList;
    @SerializedName("links")
    @Expose
    private List<LinkModel> links;
    @SerializedName("partialtexts")
    @Expose
    private List<TextModelCopy> partialTexts;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("textsecondary")
    @Expose
    private String textSecondary;
    @SerializedName("textcolorhex")
    @Expose
    private String textColorHex;
    @SerializedName("textsize")
    @Expose
    private Integer textSize;

    public List<FormatModel> getAdditionalTexts() {
        return additionalTexts;
    }

    public List<TextModel> getBulletList() {
        return bulletList;
    }

    public List<LinkModel> getLinks() {
        return links;
    }

    public List<TextModelCopy> getPartialTexts() {
        return partialTexts;
    }

    public String getText() {
        return text;
    }

    /**
     * Prepends "#" before Color.parseColor, so the JSON must hold bare hex digits. For example,
     * "FF0000" yields opaque red, 0xFFFF0000, while "#FF0000" becomes "##FF0000" and makes
     * parseColor throw IllegalArgumentException.
     */
    public int getTextColor() {
        // A null or empty hex string yields 0, which as an ARGB int is fully transparent black.
        if (TextUtils.isEmpty(textColorHex)) return 0;
        return Color.parseColor("#" + textColorHex);
    }

    public String getTextSecondary() {
        return textSecondary;
    }

    public Integer getTextSize() {
        // Unboxing a null Integer would throw, so a missing "textsize" reads as 0.
        if (textSize == null) return 0;
        return textSize;
    }

    @Override
    public String toString() {
        return "TextModel{" +
                "text='" + text + '\'' +
                '}';
    }
}
