/*
 * Shows a promotional popup for another app: its icon, name and a pulsing action button, plus a
 * horizontal list of images whose count is read from a text file on a server. onViewCreated calls
 * initViews and then bindContent, which binds the Data fields and starts fetchPageSize on the
 * shared worker thread; the parsed count comes back to setupPages on the main thread. If no
 * activity is attached at that moment, pendingLayout defers the list setup to onResume. The action
 * and close buttons both dismiss the popup through the activity's back handling, and onDestroyView
 * clears Glide caches and, unless the activity is being recreated, the SessionState values.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.analytics.BgnAnalytics;
import com.bumptech.glide.Glide;
import com.valsalor.netoptimizer.R;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class AdPopupFragment extends Fragment {
    private ImageView imageView;
    private TextView titleView;
    private LinearLayout containerLayout;
    private RecyclerView recyclerView;
    private TextView actionButton;
    /**
     * Must be set through setData, or restored from saved state, before the view is created,
     * because bindContent dereferences it straight away.
     */
    private Data data;
    private boolean dirty = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the page count arrives with no activity attached; onResume then runs setupPages
     * with the stored count and clears the flag.
     */
    private boolean pendingLayout = false;
    private boolean animated = false;
    /**
     * Stored before the activity check in setupPages, so a deferred setup in onResume and
     * onSaveInstanceState both see the last count received.
     */
    private int pageSize = 0;

    /**
     * Runs on the main thread, because it touches the RecyclerView; the count goes to the adapter
     * together with the package name from data.
     */
    private void setupPages(int pageSize) {
        this.pageSize = pageSize;
        if (getActivity() != null) {
            recyclerView.setHasFixedSize(true);
            LandingImageAdapter adapter = new LandingImageAdapter(data.getPackageName(), pageSize);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // The list opens at position 1000, inset 15 dp from the start edge, rather than at its
            // first item.
            layoutManager.scrollToPositionWithOffset(1000, dpToPx(15));
        } else {
            pendingLayout = true;
        }
    }

    /**
     * Truncates toward zero: at density 2.75, 15 dp gives 41.25 and returns 41 px.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);

    }

    /**
     * The base shape takes the state-dependent accent colors from buildStateList, and the pill
     * mask keeps the ripple inside the same rounded outline.
     */
    private Drawable createRippleBackground(int color) {
        ColorStateList stateList = buildStateList(color);

        GradientDrawable baseShape = new GradientDrawable();
        baseShape.setCornerRadius(dpToPx(50));
        baseShape.setColor(stateList);

        Drawable pillMask = createPillBackground(stateList.getDefaultColor());

        // The ripple color is white with an alpha of 0x40 out of 0xFF, so the press effect only
        // tints the accent.
        return new RippleDrawable(
                ColorStateList.valueOf(0x40FFFFFF),
                baseShape,
                pillMask
        );
    }

    /**
     * Downloads the page count for data's package; on any failure it only logs, setupPages is
     * never called, and the list stays empty.
     */
    private void fetchPageSize() {
        final String landingUrl = buildLandingUrl();
        // Called from the main thread, so the request is posted to ThreadHelper's worker thread
        // instead of running inline.
        ThreadHelper.runInBackground(() -> {
            HttpURLConnection urlConnection = null;
            try {
                try {
                    URL url = new URL(landingUrl);
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                } catch (IOException e) {
                    Log.e(AdPopupFragment.class.getSimpleName(), "Error while opening connection to landing page.", e);
                    return;
                }
                try {
                    urlConnection.connect();
                    int code = urlConnection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        Log.e(AdPopupFragment.class.getSimpleName(), "Error response returned, code: " + code);
                        return;
                    }
                    StringBuilder builder = new StringBuilder();

                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }
                    } catch (Exception ex) {
                        Log.e(AdPopupFragment.class.getSimpleName(), "Error while reading input stream.", ex);
                        return;
                    }

                    // Drops the newline appended after the last line: a body of "4" is read as
                    // "4\n" and becomes "4" before parsing.
                    if (builder.length() > 1) builder.deleteCharAt(builder.length() - 1);
                    String pageStr = builder.toString().trim();
                    int pageSize;
                    try {
                        // Surrounding whitespace is already trimmed; anything else that is not an
                        // integer, such as "4 pages", is logged and ends the fetch.
                        pageSize = Integer.valueOf(pageStr);
                    } catch (NumberFormatException e) {
                        Log.e(AdPopupFragment.class.getSimpleName(), "Error while parsing content from server: " + pageStr);
                        return;
                    }

                    // Called from the worker thread, so runOnMain posts setupPages to the main
                    // looper.
                    ThreadHelper.runOnMain(() -> setupPages(pageSize));
                } catch (Exception e) {
                    Log.e(AdPopupFragment.class.getSimpleName(), "Error while connecting landing page.", e);
                }
            } finally {
                try {
                    if (urlConnection != null) urlConnection.disconnect();
                } catch (Exception ignored) {
                }
            }
        });
    }

    private String buildLandingUrl() {
        return getString(R.string.landing_base_url) + data.getPackageName() + "/pagesize.txt";
    }

    /**
     * All eight corner radii are 50 dp, so any view up to 100 dp tall gets fully rounded ends.
     */
    private Drawable createPillBackground(int color) {
        float r = dpToPx(50);
        float[] radii = new float[8];
        Arrays.fill(radii, r);

        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        shape.getPaint().setColor(color);
        return shape;
    }

    /**
     * Shrinks the view to 87% around its center over 300 ms, then grows it back, and repeats until
     * the animation is cleared.
     */
    private Animation createPulseAnimation() {
        ScaleAnimation anim = new ScaleAnimation(
                1f, 0.87f, 1f, 0.87f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        return anim;
    }


    /**
     * Moves each channel the given percent of the way toward 255: a red of 100 at 25% becomes 100
     * + 155 × 0.25 = 138.75, rounded to 139. The result is always opaque, because alpha is
     * dropped.
     */
    public static int lightenColor(int color, float percent) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = (int) Math.min(Math.round(red + (255 - red) * (percent / 100f)), 255);
        green = (int) Math.min(Math.round(green + (255 - green) * (percent / 100f)), 255);
        blue = (int) Math.min(Math.round(blue + (255 - blue) * (percent / 100f)), 255);

        return Color.rgb(red, green, blue);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindContent(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // After recreation, data comes from the saved Bundle instead of from setData.
            data = savedInstanceState.getParcelable("mobi.bgn.lacunher.INSTANCE_DATA");
        }
        imageView.setImageResource(data.getActiveIconId());
        titleView.setText(data.getAppNameResId());


        actionButton.setBackground(createRippleBackground(data.getAccentColor()));

        // Logs the cross-promotion with the current session id, sends the referrer-prefixed click
        // event, then closes the popup through the activity's back handling.
        actionButton.setOnClickListener(v -> {
            String utm = SessionState.getSessionId();
            Log.i(AdPopupFragment.class.getSimpleName(), "Event sending to analytics with key log:  Opening app with UTM on Google Play: " + utm);
            BgnAnalytics.logCrossPromotion(v.getContext(), data.getPackageName(), utm);
            BgnAnalytics.newEventForKey(v.getContext(), SessionState.getReferrer() + "_DFF_click").send();

            if (v.getContext() instanceof Activity) {
                ((Activity) v.getContext()).onBackPressed();
            }
        });

        actionButton.startAnimation(createPulseAnimation());

        fetchPageSize();
    }

    /**
     * ColorStateList uses the first state spec that matches, so an enabled view gets the accent
     * and a disabled view gets the accent lightened by 25%.
     */
    public static ColorStateList buildStateList(int accent) {
        final int[][] states = new int[][]{
                {android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_pressed}
        };

        final int[] colors = new int[]{
                accent,
                lightenColor(accent, 25),
                lightenColor(accent, 25),
                accent,
        };

        return new ColorStateList(states, colors);
    }

    private void initViews(View view) {
        imageView = view.findViewById(R.id.imageView);
        titleView = view.findViewById(R.id.titleView);
        containerLayout = view.findViewById(R.id.containerLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        actionButton = view.findViewById(R.id.proceedPromotionButton);

        // The close button dismisses the popup through the activity's back handling, like the
        // action button.
        view.findViewById(R.id.tapTasticCloseButton).setOnClickListener(v -> {
            if (getActivity() != null) getActivity().onBackPressed();
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_popup_ad, container, false);
        view.setBackground(null);
        return view;
    }

    @Override
    public void onDestroyView() {
        recyclerView.setAdapter(null);
        if(getContext()!=null) {
            Glide g = Glide.get(getContext());
            g.clearMemory();
            // Memory is cleared on the main thread; clearing Glide's disk cache must run off the
            // main thread, so it goes to the worker.
            ThreadHelper.runInBackground(g::clearDiskCache);
        }

        // During a configuration change, the referrer, cached IP and session id are kept for the
        // recreated fragment; otherwise they are cleared.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            SessionState.clearReferrer();
            SessionState.clearCachedIp();
            SessionState.clearSessionId();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingLayout) {
            setupPages(pageSize);
            pendingLayout = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // bindContent reads the data back from this key.
        outState.putParcelable("mobi.bgn.lacunher.INSTANCE_DATA", data);
        outState.putInt("mobi.bgn.lacunher.PAGE_SIZE", pageSize);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        bindContent(savedInstanceState);

        // The view event is sent only on the first creation, not after the fragment is recreated
        // from saved state.
        if (savedInstanceState == null) {
            BgnAnalytics.newEventForKey(view.getContext(), SessionState.getReferrer() + "_view").send();
        }
    }

    public AdPopupFragment setAnimated(boolean animated) {
        this.animated = animated;
        return this;
    }

    /**
     * Returns this, so a caller can chain it with setAnimated when building the fragment.
     */
    public AdPopupFragment setData(Data data) {
        this.data = data;
        return this;
    }
}
