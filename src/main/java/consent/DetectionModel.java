/*
 * Gson-mapped description of one detector, built from a definition, a type string, class names,
 * permissions, an optional boolean value and a custom key, all read from lowercase JSON keys.
 * Every getter returns the raw field with no defaults, so any key missing from the JSON comes back
 * as null.
 */
package consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DetectionModel {

    @SerializedName("definition")
    @Expose
    private String definition;
    @SerializedName("type")
    @Expose
    private String type;
    /**
     * The JSON key is the all-lowercase "classnames"; changing the annotation to camel case would
     * leave this field null on parse.
     */
    @SerializedName("classnames")
    @Expose
    private List<String> classNames;
    @SerializedName("permissions")
    @Expose
    private List<String> permissions;
    @SerializedName("value")
    @Expose
    private Boolean value;
    @SerializedName("customkey")
    @Expose
    private String customKey;

    public List<String> getClassNames() {
        return classNames;
    }

    public String getCustomKey() {
        return customKey;
    }

    public String getDefinition() {
        return definition;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the boxed Boolean as stored, so a caller that unboxes it fails with a
     * NullPointerException when "value" is absent.
     */
    public Boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DetectionModel{" +
                "definition='" + definition + '\'' +
                ", type='" + type + '\'' +
                ", classNames=" + classNames +
                ", permissions=" + permissions +
                ", value=" + value +
                ", customKey='" + customKey + '\'' +
                '}';
    }
}
