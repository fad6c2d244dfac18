// Replacement for the thoughtbot expandable-recyclerview adapter: group rows that expand and collapse their children on a tap.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_GROUP = 0;
    private static final int TYPE_CHILD = 1;

    private final List<? extends ExpandableGroup> groups;
    private final boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    /** Toggles the group at this flat position; true when it is expanded afterwards. */
    public boolean onGroupClick(int flatPos) {
        int group = locate(flatPos)[0];
        int children = groups.get(group).getItems().size();
        expanded[group] = !expanded[group];
        if (expanded[group]) {
            notifyItemRangeInserted(flatPos + 1, children);
        } else {
            notifyItemRangeRemoved(flatPos + 1, children);
        }
        return expanded[group];
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += rowsOf(i);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_GROUP : TYPE_CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_CHILD) {
            return onCreateChildViewHolder(parent, viewType);
        }
        final GVH holder = onCreateGroupViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) onGroupClick(position);
        });
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        ExpandableGroup group = groups.get(at[0]);
        if (at[1] < 0) {
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, at[1]);
        }
    }

    private int rowsOf(int group) {
        return 1 + (expanded[group] ? groups.get(group).getItems().size() : 0);
    }

    /** {group index, child index or -1 for the group row} of a flat position. */
    private int[] locate(int flatPos) {
        int group = 0;
        while (flatPos >= rowsOf(group)) {
            flatPos -= rowsOf(group);
            group++;
        }
        return new int[]{group, flatPos - 1};
    }
}
