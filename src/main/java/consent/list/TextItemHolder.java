/*
 * Text row for an item's content. The adapter decides for each position whether it shows the main
 * text or the secondary text, so only the two-argument bind works and the one-argument bind
 * throws.
 */
package consent.list;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvano.consentmodule.R;

import java.util.Objects;

import model.ConsentItem;
import util.Tracker;

class TextItemHolder extends BaseItemHolder {

    private final TextView text;

    public TextItemHolder(@NonNull View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.consent_text);
    }

    @Override
    public void bind(ConsentItem item) {
        throw new UnsupportedOperationException("Call bind(ConsentModule, boolean) instead.");
    }

    public void bind(ConsentItem item, boolean secondary) {
        // With secondary false, the null override makes applyTextModel show content.getText().
        applyTextModel(text, Objects.requireNonNull(item.getContent()), item.getDepth(),
                secondary ? item.getContent().getSecondaryText() : null);
        Tracker.track(itemView, 1, item.getDepth());
    }
}
