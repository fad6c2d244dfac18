/*
 * Shares two Gson instances, one pretty-printed and one compact, that both serialize only fields
 * marked with @Expose.
 */
package app.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHolder {
   public static final Gson prettyGson =
      new GsonBuilder().setPrettyPrinting().excludeFieldsWithoutExposeAnnotation().create();
   public static final Gson compactGson =
      new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
}
