/*
 * Shows a list of SummaryItem rows, each with a title, a value and a unit; no row responds to
 * taps.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valsalor.netoptimizer.R;

import java.util.List;

import model.SummaryItem;

public class SummaryAdapter extends RecyclerView.Adapter<SummaryAdapter.SummaryViewHolder>
{

    /**
     * Held by reference; the row count and binding read it directly, so it must not change without
     * a matching notify call.
     */
    private List<SummaryItem> items;

    static class SummaryViewHolder extends RecyclerView.ViewHolder
    {
        TextView titleText;
        TextView valueText;
        TextView unitText;

        SummaryViewHolder(View itemView)
        {
            super(itemView);
            titleText = itemView.findViewById(R.id.provider_text);
            valueText = itemView.findViewById(R.id.average_ping_text);
            unitText = itemView.findViewById(R.id.unit_text);
        }
    }

    public SummaryAdapter(List<SummaryItem> items)
    {
        this.items = items;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SummaryViewHolder holder, int position)
    {
        // Binds by the position argument, and each text is set as the item returns it, with no
        // formatting here.
        holder.titleText.setText(items.get(position).getTitle());
        holder.valueText.setText(items.get(position).getValue());
        holder.unitText.setText(items.get(position).getUnit());
    }

    @Override
    public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.summary_result_item, parent, false);
        return new SummaryViewHolder(view);
    }


}
