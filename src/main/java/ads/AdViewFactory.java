/*
 * Supplies view holders and tells AdLayoutInflater whether it should apply a theme wrapper.
 */
package ads;

import android.content.Context;

public interface AdViewFactory {
    boolean needsThemeWrapper();
    AdViewHolder createViewHolder(Context context);
}
