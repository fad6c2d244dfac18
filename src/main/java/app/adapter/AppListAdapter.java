/*
 * Shows a list of other apps, each row with an icon, a title, a gold-tinted rating bar and a
 * download button, backed by the AppItem list passed in. Binding wires the button to
 * onDownloadClicked. That method looks up the clicked row's package, asks CrossPromotionLauncher
 * to resolve that package's link with a fixed suffix, and logs an analytics event whose key ends
 * in a short code from getAppCode. A click does nothing unless the adapter's context is a
 * BgnBaseActivity.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.crosspromotions.CrossPromotionLauncher;
import com.valsalor.netoptimizer.R;

import model.AppItem;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder>
{
    private final Context context;
    /**
     * Held by reference, not copied; the row count and clicks read it live, so any change to it
     * needs the matching notify call.
     */
    private final List<AppItem> apps;

    static class AppViewHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        TextView title;
        TextView subtitle;
        Button actionButton;
        RatingBar ratingBar;

        AppViewHolder(View itemView)
        {
            super(itemView);

            title = itemView.findViewById(R.id.app_title_text);
            subtitle = itemView.findViewById(R.id.app_subtitle_text);
            actionButton = itemView.findViewById(R.id.app_action_button);
            ratingBar = itemView.findViewById(R.id.app_rating_bar);
            icon = itemView.findViewById(R.id.app_icon_image);
        }
    }

    public AppListAdapter(Context context, List<AppItem> apps)
    {
        this.context = context;
        this.apps = apps;
    }

    /**
     * Maps a package name to the code used in the analytics key; any package not listed yields
     * "NONE". A null name would throw, since a switch on a String calls hashCode.
     */
    private String getAppCode(String pckgName)
    {
        switch (pckgName)
        {
            case "com.example.dnschanger":
            {
                return "DC";
            }
            case "com.example.callblocker":
            {
                return "CB";
            }
            case "com.example.gamebooster3":
            {
                return "GB";
            }
            case "com.example.gamingvpn":
            {
                return "GAVPN";
            }
            case "com.example.hypervpn":
            {
                return "CGV";
            }
            case "com.example.galleryvault":
            {
                return "GV";
            }
            case "com.example.launcher":
            {
                return "BL";
            }
            case "com.example.applock":
            {
                return "AL";
            }
            default:
            {
                return "NONE";
            }
        }
    }

    private void onDownloadClicked(int position)
    {
        // With any other context the click is a no-op: no link is opened and no event is logged.
        if (context instanceof BgnBaseActivity)
        {
            BgnBaseActivity activity = (BgnBaseActivity)context;
            String pckg = apps.get(position).getPackageName();

            // Origin is the package's dynamic link with "/no_most_used_screen" appended.
            String origin = CrossPromotionLauncher.getDynamicLink(pckg) + "/no_most_used_screen";
            CrossPromotionLauncher.setProgressColor(Color.WHITE);
            CrossPromotionLauncher.resolveLink(activity, origin, null);
            // For example, package "com.example.applock" logs the action
            // "NB_StatsTab_downloadclick_AL" under the key "StatsTab_download_click".
            BgnAnalytics.newEventForKey(context, "StatsTab_download_click").logAction("NB_StatsTab_downloadclick_" + getAppCode(pckg));
        }
    }

    @Override
    public int getItemCount()
    {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position)
    {
        holder.icon.setImageDrawable(apps.get(holder.getAdapterPosition()).getIcon());
        holder.title.setText(apps.get(holder.getAdapterPosition()).getTitle());
        // The cast assumes the rating bar's progress drawable is a LayerDrawable; layer index 2
        // needs at least three layers, and only that layer gets the golden tint.
        LayerDrawable progress = (LayerDrawable)holder.ratingBar.getProgressDrawable();
        progress.getDrawable(2).setColorFilter(ResourcesCompat.getColor(context.getResources(), R.color.golden, context.getTheme()), PorterDuff.Mode.SRC_ATOP);
        holder.actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The position is read at click time rather than captured at bind time, so a row
                // that has moved still opens its current app. A row being removed reports
                // NO_POSITION and is ignored.
                int clickedPosition = holder.getAdapterPosition();
                if (clickedPosition == RecyclerView.NO_POSITION)
                {
                    return;
                }
                onDownloadClicked(clickedPosition);
            }
        });
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView;
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so that the layout's params apply.
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_item, parent, false);
        return new AppViewHolder(itemView);
    }
}
