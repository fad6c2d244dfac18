/*
 * Gson-mapped top level that pairs a list of detector descriptions with one ConsentModel tree
 * under "info"; each getter returns null when its key is absent.
 */
package consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DetectionsModel {

	 @SerializedName("detectors")
    @Expose
    private List<DetectionModel> detectors;
    @SerializedName("info")
    @Expose
    private ConsentModel info;

	public List<DetectionModel> getDetectors() {
		return detectors;
	}

	public ConsentModel getInfo() {
		return info;
	}

}
