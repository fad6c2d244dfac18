/*
 * Gson-mapped link entry holding display text, a link string and an event string; each getter
 * returns the raw value, or null when its key is missing.
 */
package consent;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LinkModel {

	 @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("link")
    @Expose
    private String link;
    @SerializedName("event")
    @Expose
    private String event;

	public String getEvent() {
		return event;
	}

	public String getLink() {
		return link;
	}

	public String getText() {
		return text;
	}

	/**
	 * Leaves event out of the printed form.
	 */
	@Override
	public String toString() {
		return "LinkModel{" +
				"text='" + text + '\'' +
				", link='" + link + '\'' +
				'}';
	}
}
