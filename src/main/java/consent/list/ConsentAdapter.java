/*
 * Flattens a tree of ConsentItem into RecyclerView rows. populate walks the items depth-first, and
 * addRows appends each item's rows to maps keyed by row position: the owning item, the view type,
 * the bullet index and whether a row shows secondary text. getItemViewType, onCreateViewHolder and
 * onBindViewHolder read those maps by position. When an expandable header is clicked, toggle flips
 * the item's visibility, rebuilds every map from scratch and tells RecyclerView which range was
 * inserted or removed. getItemCount rebuilds whenever ready is false.
 */
package consent.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.consentmodule.R;
import com.google.android.material.internal.ThemeEnforcement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import model.ConsentItem;
import app.content.ThemeAttributeChecker;

public class ConsentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ToggleListener {

    /**
     * Held by reference, so each rebuild reads the current state of these items and their
     * children.
     */
    private final List<ConsentItem> items;
    /**
     * Maps a row position to its owning item; one item can own several consecutive rows. The
     * sorted keys let lastKey give the highest used position.
     */
    private final SortedMap<Integer, ConsentItem> entries = new TreeMap<>();
    /**
     * Maps a row position to its view type, 1 to 4; its size is the row count.
     */
    private final SortedMap<Integer, Integer> types = new TreeMap<>();
    /**
     * For bullet rows, maps the position to an index in the content's bullet list. This one map
     * instance is shared with every MappedTextHolder, which reads it at bind time.
     */
    private final Map<Integer, Integer> subIndices = new HashMap<>();
    /**
     * Positions of type 2 rows that show the content's secondary text instead of its main text.
     */
    private final Set<Integer> expandedPositions = new HashSet<>();
    private final LayoutInflater inflater;
    /**
     * False while the maps are being cleared and refilled.
     */
    private boolean ready = false;

    @SuppressLint("RestrictedApi")
    public ConsentAdapter(Context base, List<ConsentItem> items) {
        this.items = items;

        // If either theme check fails, the context is wrapped in R.style.Theme_Consent before inflating.
        if (!ThemeEnforcement.isMaterialTheme(base) || !ThemeAttributeChecker.hasThemeAttributes(base)) {
            base = new ContextThemeWrapper(base, R.style.Theme_Consent);
        }

        // Inflating through the possibly wrapped context gives every row layout the theme
        // attributes it needs.
        inflater = LayoutInflater.from(base);
        // The maps are filled at once, so the row count is known before the adapter is attached.
        populate();
    }

    /**
     * Pre-order walk: a node is visited before its children, so a parent's rows come before all of
     * its descendants' rows.
     */
    private <T> void traverse(T model, ChildProvider<T> childProvider, Visitor<T> visitor) {
        visitor.run(model);
        List<T> children = childProvider.childrenOf(model);
        if (children != null && children.size() > 0) {
            for (T m : children) {
                traverse(m, childProvider, visitor);
            }
        }
    }

    private <T> void traverseAll(List<T> topLevel, ChildProvider<T> childProvider, Visitor<T> visitor) {
        if (topLevel != null) {
            for (T m : topLevel) {
                traverse(m, childProvider, visitor);
            }
        }
    }

    /**
     * Next free row: one past the highest used key, or 0 when the map is empty and lastKey throws
     * NoSuchElementException.
     */
    private int nextPosition() {
        try {
            return entries.lastKey() + 1;
        } catch (NoSuchElementException e) {
            return 0;
        }
    }

    // Row types: 1 title, 2 text, 3 expandable header, 4 bullet entry.
    private void addRows(ConsentItem item) {
        // Rows are appended in a fixed order: header or title, main text, one row per bullet, then
        // secondary text. Example: a visible expandable item with children, text and 2 bullets,
        // starting at 5, gives 5 type 3, 6 type 2, 7 and 8 type 4 with bullet indices 0 and 1.
        boolean hasTitle = item.getTitle() != null && !TextUtils.isEmpty(item.getTitle().getText());
        boolean hasText = item.getContent() != null && !TextUtils.isEmpty(item.getContent().getText());
        boolean hasSecondaryText = item.getContent() != null
                && !TextUtils.isEmpty(item.getContent().getSecondaryText());
        int bulletCount = item.getContent() != null && item.getContent().getBulletList() != null
                ? item.getContent().getBulletList().size() : 0;

        if (item.isVisible()) {
            int position = nextPosition();
            // The expandable header takes the place of the title row, so such an item never also
            // gets a type 1 row.
            if (item.isExpandable() && item.hasChildren()) {
                entries.put(position, item);
                types.put(position, 3);
                position++;
            } else if (hasTitle) {
                entries.put(position, item);
                types.put(position, 1);
                position++;
            }
            if (hasText) {
                entries.put(position, item);
                types.put(position, 2);
                position++;
            }
            for (int i = 0; i < bulletCount; i++) {
                entries.put(position, item);
                types.put(position, 4);
                subIndices.put(position, i);
                position++;
            }
            // Secondary text reuses type 2, and expandedPositions marks the row so its holder
            // shows getSecondaryText.
            if (hasSecondaryText) {
                entries.put(position, item);
                types.put(position, 2);
                expandedPositions.add(position);
            }
        } else if (item.isExpandable() && item.hasChildren() && hasTitle) {
            // a hidden item still shows its expandable header
            int position = nextPosition();
            entries.put(position, item);
            types.put(position, 3);
        }
    }

    /**
     * All maps must be empty before populate, because positions are appended after lastKey and any
     * leftover key would shift every new row.
     */
    private void rebuild() {
        ready = false;

        entries.clear();
        types.clear();
        expandedPositions.clear();
        subIndices.clear();

        populate();
    }

    private void populate() {
        traverseAll(items, ConsentItem::getChildren, this::addRows);
        ready = true;
    }

    @Override
    public void toggle(ConsentItem item, RecyclerView.ViewHolder caller) {
        boolean wasVisible = item.isVisible();

        // The header's position and the row count are read before the visibility flips and the
        // maps are rebuilt. The range starts just below the header: a header at 3 with a count of
        // 4 notifies positions 4 to 7.
        int index = caller.getAdapterPosition();
        int count = wasVisible ? item.getVisibleRowCount() : item.getHiddenRowCount();

        item.toggleVisibility();
        rebuild();

        if (wasVisible) {
            notifyItemRangeRemoved(index + 1, count);
        } else {
            notifyItemRangeInserted(index + 1, count);
        }
    }

    @Override
    public int getItemCount() {
        // Positions are assigned from 0 with no gaps, so the size of types equals the row count.
        if (ready) {
            return types.size();
        } else {
            rebuild();
            return types.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // requireNonNull throws for any position outside 0 to types.size() - 1.
        return Objects.requireNonNull(types.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Text rows also need the flag that says whether this position shows secondary text; the
        // other holders bind from the item alone.
        if (holder instanceof TextItemHolder) {
            ((TextItemHolder) holder).bind(entries.get(position), expandedPositions.contains(position));
        } else {
            ((BaseItemHolder) holder).bind(entries.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int consentType) {
        // The case numbers match the type codes written by addRows. Headers get this adapter as
        // their listener so clicks reach toggle, and bullet holders get the live subIndices map.
        switch (consentType) {
            case 1:
                return new TitleHolder(inflater.inflate(R.layout.consent_item_title, parent, false));
            case 2:
                return new TextItemHolder(inflater.inflate(R.layout.consent_item_text, parent, false));
            case 3:
                return new ExpandableHolder(this, inflater.inflate(R.layout.consent_item_expandable, parent, false));
            case 4:
                return new MappedTextHolder(subIndices, inflater.inflate(R.layout.consent_item_bullet, parent, false));
            default:
                throw new IllegalArgumentException("Unknown type: " + consentType);
        }
    }

    /**
     * These two small interfaces let traverse work over any node type; populate supplies
     * ConsentItem::getChildren and addRows.
     */
    private interface ChildProvider<T> {
        List<T> childrenOf(T node);
    }

    private interface Visitor<T> {
        void run(T node);
    }
}
