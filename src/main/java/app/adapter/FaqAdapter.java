/*
 * Shows FAQ entries as expandable groups, with question titles as group rows and answer text from
 * FaqItem as child rows. Group clicks are intercepted first to send an analytics event named by
 * the group's index among group rows. The click is then passed on to the library's expand and
 * collapse handling.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvano.analytics.BgnAnalytics;
import com.valsalor.netoptimizer.R;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import app.faq.FaqItem;

import java.util.List;

public class FaqAdapter extends ExpandableRecyclerViewAdapter<FaqAdapter.FaqGroupViewHolder, FaqAdapter.FaqChildViewHolder>
{
    private Context context;

    static class FaqGroupViewHolder extends GroupViewHolder
    {
        TextView titleText;

        FaqGroupViewHolder(View v)
        {
            super(v);
            titleText = v.findViewById(R.id.expandableText);
        }

        public void setTitle(String title)
        {
            titleText.setText(title);
        }
    }

    static class FaqChildViewHolder extends ChildViewHolder
    {
        TextView bodyText;

        FaqChildViewHolder(View v)
        {
            super(v);
            bodyText = v.findViewById(R.id.faq_text);
        }

        void setBody(String text)
        {
            bodyText.setText(text);
        }
    }

    /**
     * The groups list goes to the library superclass, which tracks expanded state and flat
     * positions; this class keeps only the context, for analytics.
     */
    public FaqAdapter(List<? extends ExpandableGroup> groups, Context context)
    {
        super(groups);
        this.context = context;
    }

    /**
     * Only the first three groups have event names; any later index yields an empty string, which
     * is still passed to eventFor and sent.
     */
    private String getAnalyticsEvent(int index)
    {

        switch (index)
        {
            case 0:
                return "FAQ_WhatOptimizerDo_Clicked";
            case 1:
                return "FAQ_DraneRo_Clicked";
            case 2:
                return "FAQ_DetailedScan_Clicked";
            default:
                return "";
        }
    }

    @Override
    public boolean onGroupClick(int position)
    {
        // Logs before delegating and returns the superclass result unchanged.
        // The flat position also counts open answers, so only the group rows above it count.
        int groupIndex = 0;
        // Example: with group 0 open and showing one answer, the flat rows are group 0, answer,
        // group 1. Clicking flat position 2 counts row 0 but not the answer row, which gives index
        // 1.
        for (int i = 0; i < position; i++)
        {
            if (getItemViewType(i) == getItemViewType(position))
                groupIndex++;
        }
        BgnAnalytics.eventFor(context, this, getAnalyticsEvent(groupIndex)).send();
        return super.onGroupClick(position);
    }

    @Override
    public FaqChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_child, parent, false);
        return new FaqChildViewHolder(v);
    }

    @Override
    public void onBindChildViewHolder(FaqChildViewHolder holder, int flatPosition, ExpandableGroup group,
                  int childIndex)
    {
        // The cast requires every item in the group to be a FaqItem; childIndex selects which one.
        FaqItem item = ((FaqItem) group.getItems().get(childIndex));
        holder.setBody(item.getText());
    }

    @Override
    public FaqGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_parent, parent, false);
        return new FaqGroupViewHolder(v);
    }

    @Override
    public void onBindGroupViewHolder(FaqGroupViewHolder holder, int flatPosition, ExpandableGroup group)
    {
        holder.setTitle(group.getTitle());
    }

}
