/*
 * Callback that expandable headers use to ask for their item's rows to be shown or hidden.
 */
package consent.list;

import androidx.recyclerview.widget.RecyclerView;

import model.ConsentItem;

interface ToggleListener {
    void toggle(ConsentItem item, RecyclerView.ViewHolder caller);
}
