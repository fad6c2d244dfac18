package model;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import consent.TextModelInternal;

/**
 * One node of the consent list: an optional title, an optional content text with bullets and a
 * secondary text, and child nodes. An expandable node with children is shown as a header; while
 * it is collapsed (not visible) only the header shows and its children are left out.
 */
public class ConsentItem {
    private final TextModelInternal title;
    private final TextModelInternal content;
    private final List<ConsentItem> children;
    private final boolean expandable;
    private final int depth;
    private boolean visible;

    public ConsentItem(TextModelInternal title, TextModelInternal content, List<ConsentItem> children,
                       boolean expandable, boolean visible, int depth) {
        this.title = title;
        this.content = content;
        this.children = children != null ? children : Collections.emptyList();
        this.expandable = expandable;
        this.visible = visible;
        this.depth = depth;
    }

    public TextModelInternal getTitle() {
        return title;
    }

    public TextModelInternal getContent() {
        return content;
    }

    /**
     * The children shown under this node: none while it is collapsed.
     */
    public List<ConsentItem> getChildren() {
        return visible ? children : Collections.emptyList();
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public int getDepth() {
        return depth;
    }

    public void toggleVisibility() {
        visible = !visible;
    }

    /**
     * The rows shown below this node's header while it is expanded.
     */
    public int getVisibleRowCount() {
        int rows = 0;
        if (content != null) {
            if (!TextUtils.isEmpty(content.getText())) rows++;
            if (content.getBulletList() != null) rows += content.getBulletList().size();
            if (!TextUtils.isEmpty(content.getSecondaryText())) rows++;
        }
        for (ConsentItem child : children) {
            rows += child.getRowCount();
        }
        return rows;
    }

    /**
     * The rows a collapsed node hides, which are the rows it shows below its header when expanded.
     */
    public int getHiddenRowCount() {
        return getVisibleRowCount();
    }

    private int getRowCount() {
        boolean header = expandable && hasChildren();
        boolean hasTitle = title != null && !TextUtils.isEmpty(title.getText());
        if (!visible) {
            return header && hasTitle ? 1 : 0;
        }
        return (header || hasTitle ? 1 : 0) + getVisibleRowCount();
    }
}
