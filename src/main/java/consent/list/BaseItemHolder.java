/*
 * Base view holder for consent list rows that styles one TextView from a TextModelInternal. The
 * concrete holder type and the item's nesting depth pick the default colour and size, and spanned
 * content gets clickable links. Each subclass implements bind(ConsentItem) and routes its text
 * through bindText or applyTextModel, so every row shares the same styling rules. A non-zero
 * colour or size in the model overrides these defaults.
 */
package consent.list;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.consentmodule.R;

import consent.TextModelInternal;
import model.ConsentItem;

abstract class BaseItemHolder extends RecyclerView.ViewHolder {

    public BaseItemHolder(@NonNull View itemView) {
        super(itemView);
    }

    /**
     * Converts a dimension resource to whole pixels using the item view's resources.
     */
    private int dimensionPixels(@DimenRes int res) {
        return itemView.getContext()
                .getResources()
                .getDimensionPixelSize(res);
    }

    /**
     * Shows the model's own text, because a null override makes applyTextModel fall back to
     * model.getText().
     */
    protected final void bindText(TextView container, TextModelInternal model, int depth) {
        applyTextModel(container, model, depth, null);
    }

    /**
     * A non-null cardContent replaces model.getText() as the shown text, so bullet and
     * secondary-text rows keep the content model's colour and size settings. A null model throws
     * NullPointerException before any view is changed.
     */
    protected final void applyTextModel(TextView container, TextModelInternal model, int depth,
                                        CharSequence cardContent) {
        if (model == null) {
            throw new NullPointerException("model: " + model + ", depth: " + depth);
        }

        if (cardContent == null) {
            cardContent = model.getText();
        }
        container.setText(cardContent);
        // A colour of 0 means unset, so the defaults below apply; any other value wins for every
        // holder type.
        if (model.getTextColor() != 0) {
            container.setTextColor(model.getTextColor());
        } else if (this instanceof TitleHolder) {
            // Titles at depth 2 or deeper use R.color.consent_subtitle, and shallower ones use R.color.consent_title.
            if (depth >= 2) {
                container.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.consent_subtitle));
            } else {
                container.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.consent_title));
            }
        } else {
            container.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.consent_text));
        }

        // A size of 0 also means unset. The explicit size goes through the one-argument
        // setTextSize as sp, while the defaults use unit 0 (pixels) with pixel dimensions.
        // Example: an ExpandableHolder at depth 1 gets consent_title_size_depth1, and a bullet row
        // at depth 1 gets consent_text_size_nested.
        if (model.getTextSizeSp() != 0) {
            container.setTextSize(model.getTextSizeSp());
        } else if (this instanceof TitleHolder || this instanceof ExpandableHolder) {
            if (depth == 0) {
                container.setTextSize(0, dimensionPixels(R.dimen.consent_title_size));
            } else if (depth == 1) {
                container.setTextSize(0, dimensionPixels(R.dimen.consent_title_size_depth1));
            } else if (depth == 2) {
                container.setTextSize(0, dimensionPixels(R.dimen.consent_title_size_depth2));
            } else {
                container.setTextSize(0, dimensionPixels(R.dimen.consent_title_size_deep));
            }
        } else {
            if (depth >= 1) {
                container.setTextSize(0, dimensionPixels(R.dimen.consent_text_size_nested));
            } else {
                container.setTextSize(0, dimensionPixels(R.dimen.consent_text_size));
            }
        }

        // Links in spanned text respond to taps only with LinkMovementMethod; plain text leaves
        // the current movement method as it is.
        if (cardContent instanceof Spannable) {
            container.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Fills this holder's views from the item that owns the current adapter position.
     */
    public abstract void bind(ConsentItem item);
}
