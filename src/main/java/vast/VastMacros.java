/*
 * Expands macros in URLs by passing each URL through the registered processors in list order, each
 * receiving the previous one's output along with the macro Bundle.
 */
package vast;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class VastMacros {
    /**
     * Public and mutable, so processors added later run after the default one.
     */
    public static List<s5.a_2> macroProcessors = new ArrayList<s5.a_2>() {{
        add(new s5.b_2());
    }};

    public static String expandMacros(String uri, Bundle macros) {
        if (uri == null) {
            return null;
        }

        for (s5.a_2 macroProcessor : macroProcessors) {
            uri = macroProcessor.a(uri, macros);
        }
        return uri;
    }

    public interface ExpandedUrlCallback {
        void onExpanded(String expandedUrl);
    }

    public static void forEachExpanded(List<String> list, Bundle macros, ExpandedUrlCallback callback) {
        // Does nothing for a null or empty list or a null callback; a null URL in the list reaches
        // the callback as null.
        if (list == null || list.isEmpty() || callback == null) {
            return;
        }

        for (String uri : list) {
            callback.onExpanded(expandMacros(uri, macros));
        }
    }
}
