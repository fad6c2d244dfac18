/*
 * Shows one card per PingItem with the server's name, address and latency, colored and given an
 * icon by result, and turns a tap on the card's action text into a request to use that server. The
 * first accepted tap shows an explanation dialog once; confirming stores a flag and replays the
 * tap. Later taps are throttled to one per 3000 ms through lastActionTime. They then route the
 * item to MainActivity, either directly or after a broadcast handshake, or only broadcast a start
 * request.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BgnBaseActivity;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.fragments.MainFragments.Tab1;
import com.valsalor.netoptimizer.utils.alertdialog.AlertDialogs;
import com.valsalor.netoptimizer.utils.alertdialog.PrivacyPrefs;

import model.PingItem;
import v4.Prefs;
import app.support2.AppUtils;
import ui.Toasts;

import java.text.DecimalFormat;
import java.util.List;

public class PingAdapter extends RecyclerView.Adapter<PingAdapter.PingViewHolder>
{
    /**
     * Held by reference; click handlers index into it at tap time, so it must stay in step with
     * the positions RecyclerView reports.
     */
    private List<PingItem> items;
    private Context context;

    static class PingViewHolder extends RecyclerView.ViewHolder
    {
        CardView cardView;
        TextView nameText;
        TextView addressText;
        TextView latencyText;
        TextView actionText;
        ImageView iconView;

        PingViewHolder(View itemView)
        {
            super(itemView);
            latencyText = itemView.findViewById(R.id.latency_text);
            nameText = itemView.findViewById(R.id.server_name_text);
            addressText = itemView.findViewById(R.id.address_text);
            actionText = itemView.findViewById(R.id.action_text);
            iconView = itemView.findViewById(R.id.card_icon);
            cardView = itemView.findViewById(R.id.card_view);
        }
    }

    /**
     * Uptime in ms of the last accepted action. Starting at -3000 makes the first cooldown check
     * come out at or below zero, so the first tap is never throttled.
     */
    private long lastActionTime = -3_000;

    public PingAdapter(List<PingItem> items, Context ctx)
    {
        this.items = items;
        context = ctx;
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final PingViewHolder holder, final int position)
    {
        // The pattern requires no digits before the point, so 45.678 formats as "45.68" and 0.5 as
        // ".5".
        final DecimalFormat df = new DecimalFormat(".##");
        holder.nameText.setText(items.get(holder.getAdapterPosition()).getName());
        holder.addressText.setText(items.get(holder.getAdapterPosition()).getAddress());
        // The two error strings are checked before any parsing; every other latency must parse as
        // a double, or parseDouble throws NumberFormatException during binding.
        if (items.get(holder.getAdapterPosition()).getLatency().equals(context.getString(R.string.ping_error))
                || items.get(holder.getAdapterPosition()).getLatency().equals(context.getString(R.string.no_answer)))
        {
            holder.latencyText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.golden,
                    context.getTheme()));
            holder.iconView.setImageDrawable(VectorDrawableCompat.create(context.getResources(),
                    R.drawable.star_button, context.getTheme()));
        }
        else
        {
            // Below 100 ms the text is green with a check icon, and at 100 or more it is red with
            // an error icon; for example "99.9" is green and "100" is red.
            if (Double.parseDouble(items.get(holder.getAdapterPosition()).getLatency()) < 100)
            {
                holder.latencyText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.green,
                        context.getTheme()));

                holder.iconView.setImageDrawable(VectorDrawableCompat.create(context.getResources(),
                        R.drawable.ic_check_circle_24px, context.getTheme()));
            }
            else
            {
                holder.latencyText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.red,
                        context.getTheme()));
                holder.iconView.setImageDrawable(VectorDrawableCompat.create(context.getResources(),
                        R.drawable.ic_error_24px, context.getTheme()));
            }
        }

        if (items.get(holder.getAdapterPosition()).getLatency().equals(context.getString(R.string.ping_error))
                || items.get(holder.getAdapterPosition()).getLatency().equals(context.getString(R.string.no_answer)))
        {
            holder.latencyText.setText(items.get(position).getLatency());
        }
        else
        {
            // Two spaces separate number and unit, e.g. "45.68  ms".
            holder.latencyText.setText(df.format(Double.parseDouble(items.get(position).getLatency())) + "  ms");
        }

        holder.actionText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Read at tap time; pos is -1 (NO_POSITION) while the row is being removed, and
                // such taps are dropped before any event is logged.
                int pos = holder.getAdapterPosition();
                if (pos < 0)
                {
                    return;
                }

                BgnAnalytics.newEventForKey(context, "AfterDetailedScan_use_click").send();

                // Items that failed to answer cannot be chosen; the tap ends with a toast and
                // leaves the cooldown untouched.
                if (items.get(pos).getLatency().equals(context.getString(R.string.ping_error))
                        || items.get(pos).getLatency().equals(context.getString(R.string.no_answer)))
                {
                    Toasts.show(context, R.string.ping_not_supported_message);
                }
                else
                {
                    boolean vpnExplanationShown = Prefs.getBoolean(context, "vpnExplanation", false);

                    // The dialog cast requires context to be a BgnBaseActivity. This branch leaves
                    // lastActionTime unchanged, so the tap replayed after confirming is not
                    // throttled.
                    if (!vpnExplanationShown)
                    {
                        AlertDialogs.createOkDialog((BgnBaseActivity) context)
                                .setTitle(R.string.vpn_explanation_title)
                                .setMessage(R.string.vpn_explanation_message)
                                .setPositiveButton(R.string.vpn_explanation_got_it, new DialogInterface.OnClickListener()
                                {
                                    @SuppressLint("Range")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The flag is written before the replay so that
                                        // callOnClick re-enters this listener on the else branch
                                        // instead of showing the dialog again.
                                        Prefs.putBoolean(context, "vpnExplanation", true);
                                        v.callOnClick();
                                        BgnAnalytics.newEventForKey(context, "Tab2_VPN_explanation_popup_GotIt_click").send();
                                    }

                                })
                                .setCloseListener(new DialogInterface.OnClickListener()
                                {
                                    @SuppressLint("Range")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        BgnAnalytics.newEventForKey(context, "Tab2_VPN_explanation_popup_close_click").send();
                                    }

                                })
                                .showCloseButton().setCancelableOnTouch(false).show();

                        // Vpn Explanation dialog shown
                        BgnAnalytics.newEventForKey(context, "Tab2_VPN_explanation_popup_view").send();
                    }
                    else
                    {
                        // Example: an action accepted at uptime 10000 and a tap at 11200 leave
                        // 1800 ms. Integer division turns that into 1 for the toast, and the tap
                        // is rejected without updating lastActionTime.
                        long remainingCooldown = getRemainingCooldown();
                        if (remainingCooldown > 0)
                        {
                            remainingCooldown /= 1000;
                            String message = context.getString(R.string.too_many_requests_toast, remainingCooldown);
                            Toasts.show(context.getApplicationContext(), message);
                            return;
                        }
                        // Tab1 is refreshed only when context is a MainActivity; any other context
                        // skips this step and carries on.
                        if (context instanceof MainActivity)
                        {
                            ((MainActivity) context).refreshTab1();
                        }
                        // Stores the address shown on this row, read from the bound TextView
                        // rather than from items.
                        Prefs.putString("lastDns", holder.addressText.getText().toString());

                        if (PrivacyPrefs.shouldShowPrivacyDialog())
                        {
                            // With the service running, the receiver is registered before
                            // "tab_2_perform_change" is sent and unregisters itself on its first
                            // "tab2_change_service" delivery, so each such tap handles a single
                            // reply.
                            if (Tab1.isVpnServiceRunning(context))
                            {
                                LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
                                {
                                    @Override
                                    public void onReceive(Context context, Intent intent)
                                    {
                                        // Uses the adapter's context rather than the receiver's
                                        // context parameter, and the pos captured when the tap was
                                        // accepted.
                                        AppUtils.runIfInstance(PingAdapter.this.context, MainActivity.class
                                                , activity -> switchTab(pos, activity));
                                        LocalBroadcastManager.getInstance(PingAdapter.this.context).unregisterReceiver(this);
                                    }

                                    private void switchTab(int pos, MainActivity activity)
                                    {
                                        activity.showTabAndRun(items.get(pos));
                                    }
                                }, new IntentFilter("tab2_change_service"));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("tab_2_perform_change"));
                            }
                            else
                            {
                                // Without the running service, the item goes to MainActivity's
                                // addPageChangeCallback right away, with no broadcast round trip.
                                AppUtils.runIfInstance(context, MainActivity.class, activity -> selectTab(pos, activity));
                            }
                        }
                        else
                        {
                            // When the privacy check is false, no tab is switched here; only the
                            // start broadcast is sent.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("detailed_scan_page_start_service"));
                        }

                        // Set after every accepted path, the broadcast one included, so the next
                        // tap within 3000 ms is throttled.
                        lastActionTime = SystemClock.uptimeMillis();
                    }
                }
            }

            private void selectTab(int pos, MainActivity activity)
            {
                activity.addPageChangeCallback(items.get(pos));
            }
        });
    }

    private long getRemainingCooldown()
    {
        // Returns 3000 minus the time since lastActionTime: positive while throttled, and zero or
        // negative once 3000 ms have passed.
        return -(SystemClock.uptimeMillis() - lastActionTime - 3_000); // Remaining cooldown in ms
    }

    @Override
    public PingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ping_card, parent, false);
        return new PingViewHolder(view);
    }

}
