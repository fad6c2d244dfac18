/*
 * Drives the list on the screen shown after a connect or disconnect. It is built on a type
 * registry (TypeAdapter) that maps each row type to a holder class, a layout and its data. The
 * constructor splits 100 percent into random shares across the entries, moves the shares of
 * installed entries into a running total, and registers a header row. When billing is available it
 * also registers a progress row and one row per remaining entry. onPackageAdded and
 * onPackageRemoved later keep the list, the total and the progress row in step and send the
 * matching change notifications. Holders are inner classes that read the screen mode and call back
 * into the adapter, and lifecycle hooks are forwarded to them so they can release listeners,
 * drawables and ads.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.analytics.BgnAnalytics;
import com.syvano.analytics.CrashReporter;
import com.syvano.core.BgnBaseActivity;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.activities.PremiumActivity;
import com.valsalor.netoptimizer.fragments.MainFragments.connectedview.section.PremiumFragment;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.PurchasesError;

import app.support.RatingPrompt;

import app.support2.AppUtils;
import app.support2.Pair;
import app.support2.ViewHelper;

import com.valsalor.netoptimizer.activities.base.BaseActivity;

import ads.AdManager;

import t4.ItemType;
import t4.TypeAdapter;

import v4.Prefs;

import y4.AppContext;

import purchase.PurchaseListener;
import purchase.RevenueCatPurchaseManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Every holder created here must extend GenericViewHolder, since each bind and lifecycle callback
 * casts the holder to it.
 */
public class ConnectedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type ids handed to the type registry; getItemViewType returns them and
     * onCreateViewHolder looks the type up by them.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_RATING = 2;
    private static final int TYPE_PROGRESS = 5;
    private static final int TYPE_ITEM = 6;

    /**
     * Chooses between connected and disconnected analytics keys, header state and ad placement
     * throughout the adapter and its holders.
     */
    private final ScreenMode screenMode;
    /**
     * Passed to the header as its top-padding argument.
     */
    private final int styleIndex;
    /**
     * The caller's list, kept by reference: distributeProgress removes installed entries from it,
     * and the package callbacks add to it, remove from it and re-sort it.
     */
    private final List<Data> dataList;
    /**
     * Share of each entry as a fraction, filled once by distributeProgress for every entry,
     * including installed ones that leave the list; the package callbacks only read it.
     */
    private final Map<Data, Float> progressMap;
    private final Activity activity;
    private final TypeAdapter typeAdapter;
    /**
     * While true, each bind shows the rating card if the holder's layout has one; a submitted
     * header rating clears it.
     */
    private boolean showRatingCard;
    private LayoutInflater inflater;
    /**
     * Sum of the shares of installed entries, as a fraction, so 0.25 means 25 percent.
     */
    private float totalProgress;
    /**
     * Set only while attached; onPackageAdded and refreshItem dereference it, so they need the
     * adapter attached.
     */
    private RecyclerView recyclerView;
    private FragmentManager fragmentManager;
    /**
     * The fragment most recently placed into a premium slot by onBindViewHolder; it stays null
     * when billing is available or no bound row has that slot.
     */
    private PremiumFragment premiumFragment;

    /**
     * presetDnsLabel and presetPackageByPriority are accepted but not read here. data must hold at
     * least one entry, because distributeProgress divides 100 by its size.
     */
    public ConnectedRecyclerViewAdapter(ScreenMode screenMode, boolean showRatingCard, int styleIndex, Object presetDnsLabel, String presetPackageByPriority, List<Data> data, Activity activity) {
        this.screenMode = screenMode;
        this.styleIndex = styleIndex;
        this.dataList = data;


        progressMap = new HashMap<>();

        this.activity = activity;
        this.showRatingCard = showRatingCard;

        // Must run before the builder: it removes installed entries from data and sets
        // totalProgress, and the progress and item rows below are built from both.
        distributeProgress(data);
        TypeAdapter.Builder tb = new TypeAdapter.Builder();
        // The header row is always registered. Its data carries the connection flag, the last DNS
        // label stored in preferences, the stored connection start time and the current uptime.
        // When no start time is stored, both timestamps equal the current uptime.
        tb.add(
                TYPE_HEADER,
                HeaderViewHolder.class,
                R.layout.connected_item_header,
                new EventParam(screenMode.isConnected(), Prefs.getString("lastDns", ""), Prefs.getLong("connectionStartTime", SystemClock.uptimeMillis()), SystemClock.uptimeMillis()));
        // Progress and entry rows are registered only when billing is reported available;
        // otherwise the list holds just the header.
        if (RevenueCatPurchaseManager.INSTANCE.isBillable()) {
            // The previous progress is 0, so the first bind animates the bar from empty up to the
            // installed total. The count is the number of entries not yet installed.
            tb.add(
                    TYPE_PROGRESS,
                    ProgressViewHolder.class,
                    R.layout.connected_item_progress,
                    new ProgressInfo(countPendingItems(), totalProgress, 0f));


            tb.addAll(
                    TYPE_ITEM,
                    CrossPromViewHolder.class,
                    R.layout.connected_item_crosspromo_item,
                    data);

        }


        typeAdapter = tb.build();

    }

    private void updateItemAt(int index) {
        notifyItemChanged(index);
    }


    private void insertItemAt(int index) {
        notifyItemInserted(index);
    }

    /**
     * Removes every row of a registered type and tells the RecyclerView. When a holder for the
     * type's position is on screen, it is made recyclable again and a precise range removal is
     * sent; otherwise the whole list is refreshed. Ids the registry lacks are ignored.
     */
    private void refreshItem(int typeId) {
        if (typeAdapter.hasType(typeId)) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(typeAdapter.getType(typeId).getPosition());
            boolean shouldRemoveItem = viewHolder != null;
            if (shouldRemoveItem)
                viewHolder.setIsRecyclable(true);

            // Returns the removed rows as an inclusive start and end position, which
            // removeItemRange reads.
            int[] itemRange = typeAdapter.removeType(typeId);

            if (shouldRemoveItem) {
                runImmediately(() -> {
                    removeItemRange(itemRange);
                });
            } else {
                runImmediately(this::notifyDataSetChanged);
            }
        }
    }

    private void removeItemAt(int index) {
        notifyItemRemoved(index);
    }

    private void removeItemRange(int[] itemRange) {
        // The range is inclusive, so start 3 and end 5 give a count of 1 + 5 - 3 = 3 rows.
        notifyItemRangeRemoved(itemRange[0], 1 + itemRange[1] - itemRange[0]);
    }

    private void refreshItemAt(int index) {
        notifyItemChanged(index);
    }

    /**
     * Runs the action at once on the calling thread; nothing is posted or deferred.
     */
    private void runImmediately(Runnable r) {
        r.run();
    }

    /**
     * Takes the package's entry out of the list and adds its share to the total. It then updates
     * the progress row with the new count and total and removes the entry's row. Lookups use a
     * freshly built Data, so they match only when Data equality treats it as the stored entry.
     */
    public void onPackageRemoved(String packageName) {
        Data packageData = new Data(packageName);
        // -1 serves as the not-found marker; an unknown package is logged and leaves the list, the
        // total and the rows untouched.
        float progressOfApp = AppUtils.getOrDefaultValue(progressMap, packageData, -1.0f).floatValue();
        if (progressOfApp == -1f) {
            CrashReporter.logException(new Throwable("Package not found in progress map. Check cause for details.", new PackageManager.NameNotFoundException(packageName)));
            return;
        }
        float oldProgress = this.totalProgress;

        // The position is read before the entry leaves the list, so the removal notification
        // targets the row it occupied.
        int removedPosition = this.typeAdapter.getType(TYPE_ITEM) != null ? this.typeAdapter.getType(TYPE_ITEM).getPositionOf(packageData) : -1;
        this.dataList.remove(packageData);
        // Re-sorting keeps the list in Data's natural order after the change.
        Collections.sort(this.dataList);

        this.totalProgress += progressOfApp;


        if (this.typeAdapter.getType(TYPE_PROGRESS) != null) {
            // The old total is passed along so the bar animates from the previous value to the new
            // one.
            this.typeAdapter.getType(TYPE_PROGRESS).setData(new ProgressInfo(this.dataList.size(), this.totalProgress, oldProgress));
            int progressPosition = this.typeAdapter.getType(TYPE_PROGRESS).getPosition();
            runImmediately(() -> refreshItemAt(progressPosition));
        }
        if (this.typeAdapter.getType(TYPE_ITEM) != null) {
            runImmediately(() -> removeItemAt(removedPosition));
        }


    }

    /**
     * Mirror of onPackageRemoved: it rebuilds the entry through DataLayout with its stored share,
     * adds and re-sorts it, subtracts the share from the total, updates the progress row and
     * inserts the entry's row at its sorted position. It needs the adapter attached, since the
     * context comes from recyclerView.
     */
    public void onPackageAdded(String packageName) {
        Data packageData = new Data(packageName);

        float progressOfApp = AppUtils.getOrDefaultValue(progressMap, packageData, -1.0f).floatValue();

        if (progressOfApp == -1F) {
            CrashReporter.logException(new Throwable("Package not found in progress map. Check cause for details.", new PackageManager.NameNotFoundException(packageName)));
            return;
        }

        float oldProgress = this.totalProgress;

        // The share is stored as a whole percent, so 0.23 becomes 23.
        this.dataList.add(DataLayout.createDataForPackage(this.recyclerView.getContext(), packageName).setProgressUpside((int) (100.0f * progressOfApp)));
        Collections.sort(this.dataList);

        this.totalProgress -= progressOfApp;


        if (this.typeAdapter.getType(TYPE_PROGRESS) != null) {
            this.typeAdapter.getType(TYPE_PROGRESS).setData(new ProgressInfo(this.dataList.size(), this.totalProgress, oldProgress));
            int progressPosition = this.typeAdapter.getType(TYPE_PROGRESS).getPosition();
            runImmediately(() -> updateItemAt(progressPosition));
        }
        if (this.typeAdapter.getType(TYPE_ITEM) != null) {
            // Read after sorting, so the insertion lands where the new entry now sits.
            int itemPosition = this.typeAdapter.getType(TYPE_ITEM).getPositionOf(packageData);
            runImmediately(() -> insertItemAt(itemPosition));
        }


    }


    /**
     * Each id goes through refreshItem, which removes that type's rows only when the registry
     * holds it and does nothing otherwise.
     */
    public void refreshHeaderAndProgress() {
        refreshItem(3);
        refreshItem(4);
    }

    /**
     * Needed for the premium slot: without a manager, onBindViewHolder places no PremiumFragment
     * and the pending purchase action does nothing.
     */
    public void setFragmentManager(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Sends one of four analytics events, chosen by screen mode and by whether the user picked the
     * store or feedback, with the star count. It then sets the flag that skips the startup ad,
     * stops later binds from reshowing the card and hides the card in the given view.
     */
    private void onRatingSubmitted(Context context, View card, Boolean goToStore, Float stars) {
        if (goToStore) {
            BgnAnalytics.newEventForKey(context, screenMode.isConnected() ? "After_connect_rating_google_play" : "After_disconnect_rating_google_play")
                    .addParam("rate", stars)
                    .send();
        } else {
            BgnAnalytics.newEventForKey(context, screenMode.isConnected() ? "After_connect_rating_feedback" : "After_disconnect_rating_feedback")
                    .addParam("rate", stars)
                    .send();
        }
        MainActivity.skipStartupAd = true;
        showRatingCard = false;
        card.findViewById(R.id.cvRateInfo).setVisibility(View.GONE);
    }

    /**
     * Wires the rating bar in the given row view so that a submission goes through
     * onRatingSubmitted with the application context and that same view.
     */
    private void bindRatingBar(View view, Activity activity, Context applicationContext) {
        RatingBar ratingBar = view.findViewById(R.id.rating);
        RatingPrompt.bindRatingBar(ratingBar, activity, null, null, null, (goToStore, stars) -> onRatingSubmitted(applicationContext, view, goToStore, stars));
    }

    /**
     * Gives the current premium fragment an action that, when run, removes the fragment and logs
     * purchase_success with the screen and the chosen plan, plus trial_period_start when the plan
     * is trial. If premiumFragment is still null, the call throws and the catch only prints the
     * stack trace.
     */
    private void handlePremiumPurchase(Context context) {
        try {
            premiumFragment.setPendingAction(new Runnable() {
                @Override
                public void run() {


                    // Without a fragment manager the action does nothing, and no analytics are
                    // sent.
                    if (fragmentManager != null) {
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.remove(premiumFragment);
                        ft.commit();
                        BgnAnalytics.newEventForKey(context, "purchase_success")
                                .addParam("redirect_from", screenMode.isConnected() ? "after_connect_screen" : "after_disconnect_screen")
                                .addParam("sku_type", premiumFragment.getSelectedPlan())
                                .send();

                        if (premiumFragment.getSelectedPlan().equals("trial")) {
                            BgnAnalytics.newEventForKey(context, "trial_period_start")
                                    .addParam("redirect_from", screenMode.isConnected() ? "after_connect_screen" : "after_disconnect_screen")
                                    .send();
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return typeAdapter.getItemCount();
    }

    /**
     * Ids are positions, so an id changes whenever rows are inserted or removed above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the type id from the registry, the same id that onCreateViewHolder later resolves.
     */
    @Override
    public int getItemViewType(int position) {
        return typeAdapter.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for the package callbacks and refreshItem; a screen-view event is sent each time
        // the adapter is attached.
        this.recyclerView = recyclerView;


        BgnAnalytics.newEventForKey(recyclerView.getContext(), screenMode.isConnected() ? "AfterConnectScreen_view" : "AfterDisconnectScreen_view")
                .send();
    }

    /**
     * The holder's class selects its type in the registry, which supplies the data for this
     * position. After binding, the rating card and premium slot are shown if the row's layout
     * contains them, and the pending purchase action is set again on every bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        //noinspection unchecked
        ((GenericViewHolder) holder).bind(typeAdapter.getTypeForHolder(holder.getClass()).getData(position));

        if (showRatingCard) {
            CardView rateCardView = ((GenericViewHolder<?>) holder).findViewById(R.id.cvRateInfo);
            if (rateCardView != null)
                rateCardView.setVisibility(View.VISIBLE);
        }

        // Each matching bind creates a new PremiumFragment and replaces whatever the slot held, so
        // premiumFragment refers to the latest one.
        if (!RevenueCatPurchaseManager.INSTANCE.isBillable() && fragmentManager != null) {
            FrameLayout layoutPurchase = ((GenericViewHolder<?>) holder).findViewById(R.id.layoutPremium);
            if (layoutPurchase != null) {

                layoutPurchase.setVisibility(View.VISIBLE);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                premiumFragment = new PremiumFragment();
                ft.replace(R.id.layoutPremium, premiumFragment);
                ft.commit();
            }
        }

        // Runs for every row, not just rows with a premium slot.
        handlePremiumPurchase(recyclerView.getContext());

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is a type id from getItemViewType, and the registry supplies the layout and
        // holder class. The adapter is passed along with the inflated view because the holder
        // classes are inner classes, which can only be built with an enclosing adapter instance.
        ItemType typeDetails = typeAdapter.getType(viewType);

        //noinspection unchecked
        return typeDetails.createViewHolder(
                this,
                typeDetails.inflate(
                        getInflater(parent.getContext()), parent
                )
        );
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this, onPackageAdded and refreshItem cannot be called, since both use
        // recyclerView.
        this.recyclerView = null;

        // Each holder still on screen gets onAdapterRemove so it drops its listeners, drawables
        // and ad views.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            //noinspection unchecked
            GenericViewHolder<Object> holder =
                    (GenericViewHolder<Object>) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            holder.onAdapterRemove();
        }
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder) {
        //noinspection unchecked
        GenericViewHolder<Object> genericViewHolder = (GenericViewHolder<Object>) holder;
        // Only a hook; the return value stays the default from RecyclerView.Adapter.
        genericViewHolder.onFailedToRecycle();

        return super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        //noinspection unchecked
        GenericViewHolder<Object> genericViewHolder = (GenericViewHolder<Object>) holder;
        genericViewHolder.onAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        //noinspection unchecked
        GenericViewHolder<Object> genericViewHolder = (GenericViewHolder<Object>) holder;
        genericViewHolder.onDetachedFromWindow();

        // A holder whose class is no longer registered, because refreshItem removed its type, is
        // cleaned up here.
        if (!typeAdapter.hasHolderClass((Class) holder.getClass())) genericViewHolder.onAdapterRemove();
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        //noinspection unchecked
        GenericViewHolder<Object> genericViewHolder = (GenericViewHolder<Object>) holder;
        genericViewHolder.onRecycled();
    }

    // Splits 100% into random shares; installed apps add their share to the total and leave the list
    private void distributeProgress(List<Data> data) {
        Random rand = new Random();

        // An even width of 4, 6 or 8 sets how far each share may stray from the equal split.
        int minPercentagePerItem = pickRandomShare(rand, 0);

        int maxPercentage = 100;
        // Integer split based on the starting size, so 4 entries give 25. An empty list throws
        // here.
        int percentage = maxPercentage / data.size();
        for (int index = 0; index < data.size(); index++) {
            Data item = data.get(index);
            int share;
            // The entry at the final position takes whatever is left, so all shares add up to
            // exactly 100. Because installed entries are removed during the loop, the size is
            // checked again on each pass.
            if (index == data.size() - 1) {
                share = maxPercentage;
            } else {
                // Ranges from percentage - width/2 to percentage + width/2 - 1; with 25 and a
                // width of 6, that is 22 to 27.
                share = percentage - minPercentagePerItem / 2 + Math.abs(rand.nextInt()) % minPercentagePerItem;
                maxPercentage -= share;
            }
            float progress = share / 100.0f;

            progressMap.put(item, progress);
            item.setProgressUpside((int) (100.0f * progress));
            if (item.isInstalled()) {
                totalProgress += progress;
                // Stepping the index back keeps the next entry, which shifts into this slot, from
                // being skipped.
                data.remove(index--);
            }
        }
    }

    /**
     * Counts entries in progressMap that are not installed; installed ones stay in the map even
     * after they leave the list.
     */
    private int countPendingItems() {
        int pendingItems = 0;
        for (Data data : progressMap.keySet()) {
            if (!data.isInstalled()) pendingItems++;
        }
        return pendingItems;
    }

    /**
     * Draws a value from 4 to 9 and retries odd draws with run raised by one. An even draw after
     * three or more retries returns 8 instead of the draw. For example, draws 5, 7, 9, 6 return 8,
     * while 5 then 6 returns 6.
     */
    private int pickRandomShare(Random rand, int run) {
        int minPercentagePerItem = 4 + Math.abs(rand.nextInt()) % 6;
        if (minPercentagePerItem % 2 != 0) return pickRandomShare(rand, run + 1);
        if (run >= 3) return 8;
        return minPercentagePerItem;
    }

    /**
     * Created once with the first context seen and wrapped in the connected theme; later contexts
     * are ignored, and each holder's context is this wrapper.
     */
    private LayoutInflater getInflater(Context context) {
        if (inflater == null)
            inflater =
                    LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme_Connected));

        return inflater;
    }

    /**
     * The two modes of the screen; isConnected drives each analytics key, the header state and the
     * ad placement choice.
     */
    public enum ScreenMode {
        SHOW_CONNECTED("ac_screen"),
        SHOW_DISCONNECTED("adc_screen");

        private final String label;

        ScreenMode(String label) {
            this.label = label;
        }

        public static ScreenMode fromConnected(boolean connected) {
            return connected ? SHOW_CONNECTED : SHOW_DISCONNECTED;
        }

        public boolean isConnected() {
            return this == SHOW_CONNECTED;
        }
    }

    /**
     * Base for all holders: each hook does nothing by default, so a subclass overrides only the
     * lifecycle steps it needs.
     */
    @Keep
    public static abstract class GenericViewHolder<T> extends RecyclerView.ViewHolder {
        public GenericViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        void bind(T value) {
        }

        void onRecycled() {
        }

        void onFailedToRecycle() {
        }

        public <U extends View> U findViewById(int id) {
            return itemView.findViewById(id);
        }

        void onAdapterRemove() {
        }

        void onAttachedToWindow() {
        }

        void onDetachedFromWindow() {
        }


        public Context getApplicationContext() {
            return getContext().getApplicationContext();
        }

        public Context getContext() {
            return itemView.getContext();
        }

        protected final ViewGroup getRootView() {
            return (ViewGroup) itemView.getRootView();
        }

        public String getString(int resId, Object... formatArgs) {
            return getContext().getString(resId, formatArgs);
        }

        public String getString(int resId) {
            return getContext().getString(resId);
        }

        /**
         * The item context is the themed wrapper from getInflater, so these lookups unwrap
         * ContextThemeWrapper layers until they find an activity of the wanted type, and return
         * null when there is none.
         */
        public BgnBaseActivity tryGetBGNBaseActivity() {
            return tryGetBGNBaseActivity(getContext());
        }

        public BaseActivity tryGetBaseActivity() {
            return tryGetBaseActivity(getContext());
        }

        private BgnBaseActivity tryGetBGNBaseActivity(Context context) {
            if (context instanceof BgnBaseActivity)
                return (BgnBaseActivity) context;

            if (context instanceof ContextThemeWrapper)
                return tryGetBGNBaseActivity(((ContextThemeWrapper) context).getBaseContext());

            return null;
        }

        private BaseActivity tryGetBaseActivity(Context context) {
            if (context instanceof BaseActivity)
                return (BaseActivity) context;

            if (context instanceof ContextThemeWrapper)
                return tryGetBaseActivity(((ContextThemeWrapper) context).getBaseContext());

            return null;
        }
    }

    /**
     * Shows the connection status, the DNS label and, when disconnected, the time since the last
     * connection, along with the close button and the header rating bar.
     */
    @Keep
    public class HeaderViewHolder extends GenericViewHolder<EventParam> implements View.OnClickListener {
        private final boolean isFirstPosted = false;
        /**
         * The last state bound; it is null until the first bind, so the first bind always draws.
         */
        private Boolean wasConnected = null;
        private TextView statusTextView;
        private ImageView connectedIcon;
        private TextView ipTextView;
        private TextView lastConnectedDurationTextView;
        private View dividerView;
        private Drawable connectedDrawable;
        private Drawable disconnectedDrawable;
        private ImageView closeImageView;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            statusTextView = findViewById(R.id.txt_connection_status);
            connectedIcon = findViewById(R.id.img_connected);
            ipTextView = findViewById(R.id.txt_active_dns);
            dividerView = findViewById(R.id.layout_head_gray_line);

            lastConnectedDurationTextView = findViewById(R.id.txt_connected_last_seen);
            closeImageView = findViewById(R.id.imgBtnCloseConnected);


            // Both drawables are loaded once and compared by identity in bind, so an icon already
            // shown is not set again.
            connectedDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.charging_circle);
            disconnectedDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.discharging_circle);

            closeImageView.setOnClickListener(this);

            ViewHelper.addPaddingTop(itemView, styleIndex);

            // tryGetBGNBaseActivity may return null, and that value is passed to the rating helper
            // as is.
            bindRatingBar(itemView, tryGetBGNBaseActivity(), getApplicationContext());

        }

        /**
         * Releases drawable callbacks and the click listener and drops view references; the holder
         * must not be bound afterwards, because bind would dereference the nulled views.
         */
        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();

            connectedDrawable.setCallback(null);
            disconnectedDrawable.setCallback(null);

            closeImageView.setOnClickListener(null);

            connectedIcon = null;
            statusTextView = null;
            ipTextView = null;
            lastConnectedDurationTextView = null;
            dividerView = null;

            connectedDrawable = null;
            disconnectedDrawable = null;

            closeImageView = null;

        }

        /**
         * Logs the close click, then acts as Back on the hosting activity if one is found.
         */
        @Override
        public void onClick(View v) {
            BgnAnalytics.newEventForKey(v.getContext(), screenMode.isConnected() ? "AfterConnectScreen_close_click" : "AfterDisconnectScreen_close_click")
                    .send();
            BgnBaseActivity baseActivity = tryGetBGNBaseActivity();
            if (baseActivity != null)
                baseActivity.onBackPressed();
        }

        @Override
        void bind(EventParam object) {
            // Views are rewritten only on the first bind or when the connection state flips.
            // Rebinding with the same state changes nothing, including the label and duration
            // text.
            if (wasConnected == null || wasConnected != object.getActive()) {
                ipTextView.setText(object.getLabel());
                if (object.getActive()) {
                    ViewHelper.setGone(dividerView);
                    ViewHelper.setGone(lastConnectedDurationTextView);
                    // The connected state clears the icon tint; the disconnected state applies a
                    // SRC_IN tint, which recolors only the icon's drawn pixels.
                    if (connectedIcon.getDrawable() != connectedDrawable) {
                        connectedIcon.setImageDrawable(connectedDrawable);
                        connectedIcon.clearColorFilter();
                    }

                    statusTextView.setText(R.string.connected_txt_connection_mode);
                    statusTextView.setTextColor(0xFF00E676);

                } else {
                    ViewHelper.show(dividerView);
                    ViewHelper.show(lastConnectedDurationTextView);
                    if (connectedIcon.getDrawable() != disconnectedDrawable) {
                        connectedIcon.setImageDrawable(disconnectedDrawable);
                        connectedIcon.setColorFilter(new PorterDuffColorFilter(0xFF9B9B9B, PorterDuff.Mode.SRC_IN));
                    }
                    statusTextView.setText(R.string.connected_txt_connection_status);
                    statusTextView.setTextColor(0xFFFF1744);
                    lastConnectedDurationTextView.setText(getString(R.string.connected_txt_connection_last_seen, object.getDuration()));
                }

            }
            wasConnected = object.getActive();

        }

    }

    /**
     * Listens for purchase state only while attached to the window. Each listener callback is
     * empty, and a click opens PremiumActivity.
     */
    @Keep
    public class TrialViewHolder extends GenericViewHolder<Object> implements PurchaseListener, View.OnClickListener {


        private TextView trialTextView;

        private final View trialCard;


        public TrialViewHolder(@NonNull View itemView) {
            super(itemView);

            trialTextView = findViewById(R.id.trialTextView);
            trialCard = findViewById(R.id.cvTrialInfo);


        }

        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();
            trialCard.setOnClickListener(null);
            trialTextView = null;
        }

        /**
         * Registers before refreshing customer info, so the refresh result can reach this
         * listener.
         */
        @Override
        void onAttachedToWindow() {
            super.onAttachedToWindow();
            RevenueCatPurchaseManager purchaseManager = RevenueCatPurchaseManager.INSTANCE;
            purchaseManager.addPurchaseStateListener(this);
            purchaseManager.refreshCustomerInfo();
        }

        /**
         * Unregisters on detach, so the manager holds no reference to a holder that is off screen.
         */
        @Override
        void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            RevenueCatPurchaseManager.INSTANCE.removePurchaseStateListener(this);
        }

        @Override
        public void onSubscriptionPurchased() {


        }

        @Override
        public void onPurchaseCancelled() {

        }

        @Override
        public void onSubscriptionPauseDetected(@NonNull EntitlementInfo expiredEntitlement) {

        }


        @Override
        public void onGracePeriodDetected() {

        }

        @Override
        public void onAccountHoldDetected() {

        }

        public void onFreeTrial() {

        }


        @Override
        public void onPurchaseError(@NonNull PurchasesError error) {

        }

        @Override
        public void onPurchaseUpdated() {

        }

        public boolean shouldResetVariablesOnTaskRoot() {
            return false;
        }

        @Override
        public void onClick(View v) {
            BaseActivity baseActivity = tryGetBaseActivity();
            if (baseActivity != null)
                baseActivity.startActivity(new Intent(baseActivity, PremiumActivity.class));
        }
    }

    /**
     * Shows the progress bar, its percentage text and the count of pending entries.
     */
    @Keep
    public class ProgressViewHolder extends GenericViewHolder<ProgressInfo> implements ValueAnimator.AnimatorUpdateListener {
        private TintableHorizontalProgressView progressView;
        private TextView suggestionsPercentageTextView;
        private TextView suggestionsCountTextView;

        public ProgressViewHolder(@NonNull View itemView) {
            super(itemView);

            progressView = findViewById(R.id.suggestions_progress_indicator);

            suggestionsPercentageTextView = findViewById(R.id.suggestions_progress_percentage);
            suggestionsCountTextView = findViewById(R.id.txtSuggestionCount);


            progressView.addProgressUpdateListener(this);
        }

        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();
            progressView.cancelProgressAnimation(this);
            progressView.removeProgressUpdateListener(this);
            progressView = null;
            suggestionsCountTextView = null;
            suggestionsPercentageTextView = null;

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Negative animated values are shown as 0, and the text color follows the bar's blend
            // for the same value.
            suggestionsPercentageTextView.setText(PercentFormat.getPercentFormat().format(Math.max(0f, (float) animation.getAnimatedValue())));

            suggestionsPercentageTextView.setTextColor(progressView.blendColor((float) animation.getAnimatedValue()));

        }

        @Override
        void bind(ProgressInfo object) {

            // Jumps to the previous total first and then animates to the new one, so a change from
            // 0.2 to 0.3 visibly grows from the 0.2 position.
            progressView.setProgressOnly(object.getPreviousProgress());
            progressView.setProgressAnimated(object.getProgress(), true);
            // A count of 0 shows the empty-suggestions text instead.
            if (object.getCount() == 0)
                suggestionsCountTextView.setText(getString(R.string.connected_as_suggestion_is_empty));
            else
                suggestionsCountTextView.setText(getString(R.string.connected_as_suggestion_count, object.getCount()));
            suggestionsPercentageTextView.setText(PercentFormat.getPercentFormat().format(object.getProgress()));

        }

        /**
         * Last-chance listener removal for holders that never reached onAdapterRemove.
         */
        @Override
        protected void finalize() throws Throwable {
            if (progressView != null) {
                progressView.removeProgressUpdateListener(this);
            }
            super.finalize();
        }
    }

    /**
     * Hosts a native ad; the data pairs a string with an ad object, and both are handed to
     * AdManager.
     */
    @Keep
    public class AdViewHolder extends GenericViewHolder<Pair<String, Object>> {
        private final CardView adHolder;
        private ViewGroup view;

        public AdViewHolder(@NonNull View itemView) {
            super(itemView);
            adHolder = findViewById(R.id.adHolder);
        }

        @Override
        void onAdapterRemove() {
            super.onAdapterRemove();
            // Removes the ad for this screen mode's placement, then detaches the ad view; a
            // failing removeView is ignored.
            AdManager.removeAd(AppContext.getAdPlacement(screenMode.isConnected()));
            try {
                adHolder.removeView(view);
            } catch (Exception e) {}
            view = null;
        }

        @Override
        void onFailedToRecycle() {
            super.onFailedToRecycle();
        }

        @Override
        void onRecycled() {
            super.onRecycled();
        }

        @Override
        void bind(Pair<String, Object> object) {
            // Loads only once per holder: a held ad view or a missing ad object skips loading on
            // later binds.
            if (view == null && object.getSecond() != null) {
                view = (ViewGroup) AdManager.loadNativeAdWithBinder(itemView.getContext(), object.getSecond(), object.getFirst())
                        .map(Pair::getSecond)
                        .orElse(null);
                if (view != null) {
                    // A view can have only one parent, so it is detached from any previous parent
                    // before it is added here.
                    if (view.getParent() instanceof ViewGroup) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        try {
                            parent.removeView(view);
                        } catch (Exception e) {}
                    }
                    adHolder.addView(view);
                }
            }
        }
    }

    /**
     * The item view is itself the DataLayout, so the layout's root must be a DataLayout.
     */
    @Keep
    public class CrossPromViewHolder extends GenericViewHolder<Data> {
        private final DataLayout dataLayout;

        public CrossPromViewHolder(@NonNull View itemView) {
            super(itemView);
            dataLayout = (DataLayout) itemView;
        }

        /**
         * Each bind restarts loading for the bound entry.
         */
        @Override
        void bind(Data data) {
            dataLayout.setData(data);
            dataLayout.setInConnectedView(screenMode.isConnected());
            dataLayout.startLoading();
        }
    }

    /**
     * Sends the same analytics as onRatingSubmitted, but after a rating it removes the rating rows
     * through refreshItem instead of hiding a card.
     */
    @Keep
    public class RatingViewHolder extends GenericViewHolder<Object> {


        public RatingViewHolder(@NonNull View itemView) {
            super(itemView);

            RatingBar ratingBar = itemView.findViewById(R.id.rating);

            RatingPrompt.bindRatingBar(ratingBar, tryGetBGNBaseActivity(), null, null, null, (goToStore, stars) -> {
                if (goToStore) {
                    BgnAnalytics.newEventForKey(getApplicationContext(), screenMode.isConnected() ? "After_connect_rating_google_play" : "After_disconnect_rating_google_play")
                            .addParam("rate", stars)
                            .send();
                } else {
                    BgnAnalytics.newEventForKey(getApplicationContext(), screenMode.isConnected() ? "After_connect_rating_feedback" : "After_disconnect_rating_feedback")
                            .addParam("rate", stars)
                            .send();
                }
                refreshItem(TYPE_RATING);
            });

        }
    }
}
