/*
 * Shows the optimizer's status, a list of recorded sessions and, when a privacy check passes, a
 * strip of promoted apps that are not installed. updateStatus paints the header from the current
 * network type and the stored "vpnServiceStatus" flag. loadDataAndDisplay turns rows from
 * TimeUsageStore into formatted session items. Both run when the activity is created and again 100
 * ms after each "others_refresh" local broadcast, which is only received between onStart and
 * onStop. The app strip is built off the main thread by buildAppList, checked against launcher
 * activities and shown on the main thread by showListFilter. context is set in onAttach and most
 * methods read it, so they must not run before attachment.
 */
package com.valsalor.netoptimizer.fragments.MainFragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.adapter.AppListAdapter;
import app.adapter.SummaryAdapter;
import app.support2.AppUtils;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BaseFragment;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.utils.alertdialog.PrivacyPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import v4.Prefs;
import v4.TimeUsageStore;

import model.AppItem;
import model.SummaryItem;

public class Tab3 extends BaseFragment {
    private Context context;
    private ImageView iconImage;
    private TextView titleText;
    private TextView subtitleText;
    private RecyclerView summaryRecyclerView;
    private RecyclerView appListRecyclerView;
    private boolean isDataLoaded = false;
    private boolean isActivityCreated = false;
    private CardView cardView;
    private LinearLayout linearLayout;
    private List<SummaryItem> summaryItems;
    private List<AppItem> appItems;
    private ViewGroup bannerContainer;
    private String tab3 = "tab3";
    private String lastDns = null;

    private BroadcastReceiver refresh = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so this Handler posts to the main
            // looper. After 100 ms it re-reads the status and then the sessions, keeping the UI
            // work on that thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStatus();
                    loadDataAndDisplay();
                }
            }, 100);
        }
    };

    @SuppressLint("SetTextI18n")
    private void updateStatus() {
        // Returns early when not attached, because the method needs context and its resources.
        if (!isAdded()) {
            return;
        }
        Tab2.NetworkType newType = getNetworkType();

        // The subtitle is reset to the network message first, so each call rebuilds it rather than
        // adding to it.
        subtitleText.setText(newType.getMessageResId());
        if (isVpnServiceOpen()) {
            titleText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorGreen, context.getTheme()));
            titleText.setText(context.getString(R.string.optimizing_string));
            iconImage.setImageResource(R.drawable.ic_check_selected);
            String getNowDNS = subtitleText.getText().toString().split(" {3}\\[")[0] + "   [" + Prefs.getString("lastDns", "8.8.8.8") + "]";
            subtitleText.setText(getNowDNS);
        } else {
            titleText.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.colorRed, context.getTheme()));
            titleText.setText(context.getString(R.string.passive_string));
            // The same split strips any bracketed DNS suffix while the service is off.
            subtitleText.setText(subtitleText.getText().toString().split(" {3}\\[")[0]);
            iconImage.setImageResource(R.drawable.ic_error);
        }


    }

    /**
     * Removes from inputList, in place, each item whose package has a launcher activity and
     * returns that same list object. It returns null when the fragment is detached, when nothing
     * is left, or when the lookup throws. If the second of four items matches an installed
     * launcher app, the returned list holds the other three, so callers must treat the argument as
     * changed.
     */
    private List<AppItem> filterLaunchableApps(List<AppItem> inputList) {

        if (!isAdded()) {
            return null;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only activities that answer MAIN with the LAUNCHER category are returned, so
            // installed packages without a launcher entry never match.
            List<ResolveInfo> installedApps = context.getPackageManager().queryIntentActivities(intent, 0);
            // Package names are copied up front, so the contains check below runs against the
            // starting set even as items are removed.
            List<String> package_ = new ArrayList<>();

            for (AppItem appItem : inputList) {
                package_.add(appItem.getPackageName());
            }

            // Drop the apps that are already installed on the device
            for (ResolveInfo installedApp : installedApps) {
                // Each matching launcher activity removes only the first item with that package.
                // An app with several launcher activities therefore removes one item per activity.
                if (package_.contains(installedApp.activityInfo.packageName)) {
                    List<AppItem> removedApp = removeAppByPackage(inputList, installedApp.activityInfo.packageName);
                    // A null result means no item with that package remained, and the current list
                    // is kept.
                    if (removedApp != null) {
                        inputList = removedApp;
                    }
                }
            }
            if (inputList.size() == 0) {
                return null;
            }
            return inputList;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * buildAppList runs on a background worker, and its result reaches the screen through
     * showListFilter.
     */
    private void loadDataAsync() {
        AppUtils.runInBackground(this::buildAppList);
    }

    private void loadDataAndDisplay() {
        TimeUsageStore sessionTable = new TimeUsageStore(context);
        Cursor cursor = sessionTable.querySessions();

        summaryItems = new ArrayList<>();

        // Columns 1 and 2 go to SummaryItem unchanged. Column 3 must hold a decimal duration in
        // milliseconds, because Long.parseLong throws on anything else.
        while (cursor.moveToNext()) {
            String s = cursor.getString(3);
            long timeDuration = Long.parseLong(s);

            // Each unit is taken modulo the next larger one, so only the remainder is shown. For
            // example, 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second.
            long seconds = TimeUnit.MILLISECONDS.toSeconds(timeDuration) % 60;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(timeDuration) % 60;
            long hours = TimeUnit.MILLISECONDS.toHours(timeDuration) % 24;
            long days = TimeUnit.MILLISECONDS.toDays(timeDuration);

            // Under one day only "HH:mm:ss" is shown, so 3723000 ms becomes "01:02:03". Otherwise
            // a day prefix is added, giving "day : 1   01:01:01" for 90061000 ms.
            if (days == 0) {
                summaryItems.add(new SummaryItem(cursor.getString(1), cursor.getString(2), String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)));
            } else {
                summaryItems.add(new SummaryItem(cursor.getString(1), cursor.getString(2), "day : " + days + "   " + String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)));
            }
        }
        // The cursor and the store are both closed before any view work starts.
        cursor.close();
        sessionTable.close();

        // With no sessions the whole section is hidden. View changes are made only while the
        // fragment is attached.
        if (summaryItems.size() == 0 && isAdded()) {
            linearLayout.setVisibility(View.GONE);
        } else if (isAdded()) {
            linearLayout.setVisibility(View.VISIBLE);
            // A new layout manager and adapter are set on every call, so the list always shows the
            // latest query.
            summaryRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            summaryRecyclerView.setAdapter(new SummaryAdapter(summaryItems));

            if (summaryItems.size() == 0) {
                cardView.setVisibility(View.INVISIBLE);
            } else {
                cardView.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * filteredList is only tested for null, and the adapter is given appList. These are the same
     * object whenever filteredList is non-null, because filtering removes items in place, so the
     * strip shows only apps not yet installed.
     */
    private void showListFilter(List<AppItem> filteredList, List<AppItem> appList) {
        executeIfAlive(() -> {
            if (filteredList != null) {
                bannerContainer.setVisibility(View.VISIBLE);
                appListRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                        false));
                appListRecyclerView.setAdapter(new AppListAdapter(context, appList));
            } else if (isAdded()) {
                bannerContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes the first item whose package equals packageName and returns the same, now shorter,
     * list, or returns null when none matches. Returning right after the removal stops the
     * for-each loop from stepping its iterator over the changed list.
     */
    private List<AppItem> removeAppByPackage(List<AppItem> appItems, String packageName) {
        int index = 0;
        for (AppItem a : appItems) {
            if (a.getPackageName().equals(packageName)) {
                appItems.remove(index);
                return appItems;
            }
            index++;
        }
        return null;
    }

    /**
     * The first status and session load happens here, after onCreateView has bound the views.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateStatus();
        loadDataAndDisplay();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the methods below, including buildAppList, which reads it on the background
        // worker.
        this.context = context;
    }

    /**
     * Maps the active network to a Tab2.NetworkType. A missing activity or ConnectivityManager
     * gives UNKNOWN, and no active network or no capabilities gives NOT_CONNECTED.
     */
    private Tab2.NetworkType getNetworkType() {
        if (getActivity() == null) {
            return Tab2.NetworkType.UNKNOWN;
        }

        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return Tab2.NetworkType.UNKNOWN;

        // From API 23 the active network's transports are checked first. Cellular together with
        // Wi-Fi, or Wi-Fi Aware from API 26, gives MOBILE_AND_WIFI, and Wi-Fi alone gives WIFI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) return Tab2.NetworkType.NOT_CONNECTED;

            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null) return Tab2.NetworkType.NOT_CONNECTED;

            boolean mobile = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE));

            if (mobile && wifi) {
                return Tab2.NetworkType.MOBILE_AND_WIFI;
            }

            if (wifi) {
                return Tab2.NetworkType.WIFI;
            }

            // fallback eski yöntem
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Cellular-only and other transports are decided by the legacy NetworkInfo type:
            // mobile gives MOBILE and any type other than mobile or Wi-Fi gives UNKNOWN.
            if (info == null) return Tab2.NetworkType.NOT_CONNECTED;

            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    return Tab2.NetworkType.MOBILE;
                case ConnectivityManager.TYPE_WIFI:
                    return Tab2.NetworkType.WIFI;
                default:
                    return Tab2.NetworkType.UNKNOWN;
            }
        } else {
            // Before API 23 only the legacy type is consulted.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) return Tab2.NetworkType.NOT_CONNECTED;

            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    return Tab2.NetworkType.MOBILE;
                case ConnectivityManager.TYPE_WIFI:
                    return Tab2.NetworkType.WIFI;
                default:
                    return Tab2.NetworkType.UNKNOWN;
            }
        }
    }


    private boolean isVpnServiceOpen() {
        // Reads the stored flag rather than querying the service, and an unset key counts as off.
        return Prefs.getBoolean(context, "vpnServiceStatus", false);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_3, container, false);

        summaryRecyclerView = (RecyclerView) view.findViewById(R.id.listView);
        appListRecyclerView = view.findViewById(R.id.appListRecyclerView);
        iconImage = view.findViewById(R.id.icon);
        titleText = view.findViewById(R.id.title);
        subtitleText = view.findViewById(R.id.subtitle);
        cardView = view.findViewById(R.id.cardView);
        linearLayout = view.findViewById(R.id.linear);
        bannerContainer = view.findViewById(R.id.banner_container);
        // The app strip starts hidden unless the privacy check returns true. onResume loads it
        // only under the same condition.
        if (!PrivacyPrefs.shouldShowPrivacyDialog()) {
            bannerContainer.setVisibility(View.GONE);

        }
        // The session list takes no part in nested scrolling with its parent.
        ViewCompat.setNestedScrollingEnabled(summaryRecyclerView, false);
        isDataLoaded = true;
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        if (PrivacyPrefs.shouldShowPrivacyDialog()) {
            loadDataAsync();
        }
        // Status is refreshed on every resume, but sessions only on activity creation and on
        // refresh broadcasts.
        updateStatus();
        // Sends a "StatsTab_view" analytics event each time the tab resumes.
        BgnAnalytics.newEventForKey(context, "StatsTab_view")
                .send();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the pair balanced, so refreshes
        // arrive only while the fragment is started.
        registerRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterRefresh();
    }

    /**
     * Runs on the background worker. It builds four fixed entries, filters them, then posts both
     * lists to the main thread. The resource lookups use context, so the fragment must already be
     * attached.
     */
    private void buildAppList() {

        List<AppItem> appItems = new ArrayList<>();
        appItems.add(new AppItem(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.clean_app_icon, context.getTheme()),
                context.getString(R.string.clean_phones_menu), context.getString(R.string.clean_your_phone)));
        appItems.add(new AppItem(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_app_default, context.getTheme()),
                context.getString(R.string.app_cooler_title), context.getString(R.string.cool_your_phone)));
        appItems.add(new AppItem(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_wallpaper_default, context.getTheme()),
                context.getString(R.string.wallpaper_default_title), context.getString(R.string.free_download_wallpapers)));
        appItems.add(new AppItem(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_emoji_d, context.getTheme()),
                context.getString(R.string.emoji_default_title), context.getString(R.string.emojis_you_should_know)));

        List<AppItem> filtered = filterLaunchableApps(appItems);

        AppUtils.runOnMain(() -> showListFilter(filtered, appItems));
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Both lists start empty whenever view state is restored.
        appItems = new ArrayList<>();
        summaryItems = new ArrayList<>();
    }


    private void registerRefresh() {
        // Listens only for the app-local "others_refresh" action.
        LocalBroadcastManager.getInstance(context).registerReceiver(refresh, new IntentFilter("others_refresh"));
    }

    private void unregisterRefresh() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refresh);
    }
}
