/*
 * Header row for an expandable item. It shows the title, tints the arrow, and on a click rotates
 * the arrow and asks the ToggleListener to show or hide the item's rows. Holders are recycled, so
 * bind resets the arrow angle without animation: 90 degrees when the item is visible, 0 when
 * hidden. toggleArrow animates between the two angles and tracks the state in expanded.
 */
package consent.list;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.syvano.consentmodule.R;

import java.util.Objects;

import model.ConsentItem;
import util.Tracker;

class ExpandableHolder extends BaseItemHolder {
    private final TextView title;
    private final ImageView arrow;
    private final ToggleListener listener;
    /**
     * Mirrors the item's visibility as last bound or toggled, and picks which way the next
     * animation turns.
     */
    private boolean expanded = false;

    public ExpandableHolder(ToggleListener listener, @NonNull View itemView) {
        super(itemView);
        this.listener = listener;
        title = itemView.findViewById(R.id.consent_expandable_title);
        arrow = itemView.findViewById(R.id.consent_expandable_arrow);
    }

    /**
     * Uses the same priority as the title colour in applyTextModel: a non-zero title colour first,
     * then consent_subtitle at depth 2 or deeper, else consent_title.
     */
    private int resolveColor(ConsentItem item) {
        if (item.getTitle() != null && item.getTitle().getTextColor() != 0) {
            return item.getTitle().getTextColor();
        }

        if (item.getDepth() >= 2) {
            return ContextCompat.getColor(itemView.getContext(), R.color.consent_subtitle);
        }

        return ContextCompat.getColor(itemView.getContext(), R.color.consent_title);
    }

    /**
     * The arrow animation starts before the listener rebuilds the adapter, so the rotation runs
     * while the rows change.
     */
    private void onRowClick(ConsentItem item, View _ignore) {
        toggleArrow();
        listener.toggle(item, this);
    }

    /**
     * Runs a 200 ms animation that ends at an absolute angle of 0 degrees when collapsing or 90
     * degrees when expanding.
     */
    private void toggleArrow() {
        if (expanded) {
            expanded = false;

            arrow.animate()
                    .rotationBy(arrow.getRotation())
                    .rotation(0)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(200)
                    .start();
        } else {
            expanded = true;

            arrow.animate()
                    .rotationBy(arrow.getRotation())
                    .rotation(90)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(200)
                    .start();
        }
    }

    @Override
    public void bind(ConsentItem item) {
        int color = resolveColor(item);

        // A header must have a title model; bindText sizes it as an expandable row by depth.
        bindText(title, Objects.requireNonNull(item.getTitle()), item.getDepth());
        ImageViewCompat.setImageTintList(arrow, ColorStateList.valueOf(color));
        Tracker.track(itemView, 2, item.getDepth());

        if (item.isVisible()) {
            expanded = true;
            arrow.setRotation(90);
        } else {
            expanded = false;
            arrow.setRotation(0);
        }

        // The listener is replaced on each bind, so it holds the item now shown at this position.
        itemView.setOnClickListener(v -> onRowClick(item, v));
    }
}
