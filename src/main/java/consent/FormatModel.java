/*
 * Gson-mapped formatting entry holding a list of conditions plus divider, end prefix and format
 * key strings. It has no logic, and each getter returns the stored value, or null if the key is
 * missing.
 */
package consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FormatModel {

    @SerializedName("conditions")
    @Expose
    private List<ConditionsModel> conditions;
    @SerializedName("divider")
    @Expose
    private String divider;
    /**
     * The JSON key is the lowercase "endprefix", so the annotation, not the field name, must match
     * the data.
     */
    @SerializedName("endprefix")
    @Expose
    private String endPrefix;
    @SerializedName("formatkey")
    @Expose
    private String formatKey;

    public List<ConditionsModel> getConditions() {
        return conditions;
    }

    public String getDivider() {
        return divider;
    }

    public String getEndPrefix() {
        return endPrefix;
    }

    public String getFormatKey() {
        return formatKey;
    }
}
