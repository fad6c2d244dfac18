/*
 * Gson-mapped text segment with its own color, size and bold flag, used as the element type of
 * TextModel's partial texts. Color and size follow TextModel's rules, and a missing bold reads as
 * false.
 */
package consent;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TextModelCopy {

    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("textcolorhex")
    @Expose
    private String textColorHex;
    @SerializedName("textsize")
    @Expose
    private Integer textSize;
    @SerializedName("bold")
    @Expose
    private Boolean bold;

    public Boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        // Expects hex digits without "#", for example "00FF00"; malformed input makes parseColor
        // throw.
        if (TextUtils.isEmpty(textColorHex)) return 0;
        return Color.parseColor("#" + textColorHex);
    }

    public Integer getTextSize() {
        if (textSize == null) return 0;
        return textSize;
    }


    @Override
    public String toString() {
        return "TextModelCopy{" +
                "text='" + text + '\'' +
                '}';
    }
}
