/*
 * Gson-mapped record pairing one text string with a list of detector names, read from the JSON
 * keys "text" and "detectors"; either getter returns null when its key is absent.
 */
package consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConditionsModel {

	 @SerializedName("detectors")
    @Expose
    private List<String> detectors;
    @SerializedName("text")
    @Expose
    private String text;

	public List<String> getDetectors() {
		return detectors;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "ConditionsModel{" +
				"text='" + text + '\'' +
				", detectors=" + detectors +
				'}';
	}
}
