/*
 * Gson-mapped node of a recursive tree. Each node carries header and body TextModels, detector
 * names, a root flag and child nodes of the same type, so callers walk getChildren downward to
 * reach nested entries. Absent keys leave the list and text fields null.
 */
package consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConsentModel {

    @SerializedName("header")
    @Expose
    private TextModel header;
    @SerializedName("body")
    @Expose
    private TextModel body;
    @SerializedName("children")
    @Expose
    private List<ConsentModel> children;
    @SerializedName("root")
    @Expose
    private Boolean root;
    @SerializedName("detectors")
    @Expose
    private List<String> detectors;

    public List<ConsentModel> getChildren() {
        return children;
    }

    public List<String> getDetectors() {
        return detectors;
    }

    public TextModel getHeader() {
        return header;
    }

    public TextModel getBody() {
        return body;
    }

    /**
     * Only an explicit JSON true gives true; a missing or false "root" gives false, so callers
     * never see null here.
     */
    public Boolean isRoot() {
        return Boolean.TRUE.equals(root);
    }

    @Override
    public String toString() {
        // Prints the body under the label "text", which differs from its JSON key "body".
        return "ConsentModel{" +
                "header=" + header +
                ", text=" + body +
                ", children=" + children +
                ", isRoot=" + root +
                ", detectors=" + detectors +
                '}';
    }
}
