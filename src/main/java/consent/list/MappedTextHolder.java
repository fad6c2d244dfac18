/*
 * Bullet row that shows one entry of the item's bullet list. The entry is chosen by looking up the
 * holder's adapter position in the position-to-index map that ConsentAdapter fills in addRows.
 */
package consent.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvano.consentmodule.R;

import java.util.Map;

import model.ConsentItem;
import util.Tracker;

class MappedTextHolder extends BaseItemHolder {

    private final TextView text;
    private final Map<Integer, Integer> indexMap;

    public MappedTextHolder(Map<Integer, Integer> indexMap, @NonNull View itemView) {
        super(itemView);
        this.indexMap = indexMap;
        this.text = itemView.findViewById(R.id.consent_text);
    }

    @Override
    public void bind(ConsentItem item) {
        // The map must already hold this position. The bullet text replaces the content text but
        // keeps the content model's styling.
        applyTextModel(text, item.getContent(), item.getDepth(),
                item.getContent().getBulletList().get(indexMap.get(getAdapterPosition())));
        Tracker.track(itemView, 3, item.getDepth());
    }
}
