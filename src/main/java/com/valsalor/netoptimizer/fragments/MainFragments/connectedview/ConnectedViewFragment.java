/*
 * Shows a promotional screen for another app described by a Data object: its icon and name, a
 * looping pager of landing pages with dot indicators, and a pulsing action button. When the view
 * is created, bindContent uses the Data given to setData, or restores it from saved state. It then
 * asks fetchPageCount for the number of pages, which runs on a background thread. The answer comes
 * back on the main thread to setupPager, which builds the adapter and dots and hides the progress
 * indicator. Auto-scroll runs between onStart and onStop on a main-looper Handler and pauses while
 * the pager is touched. Clicking the button logs an event, resolves a cross-promotion link and
 * then goes back.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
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
import android.view.MotionEvent;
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

import com.syvano.analytics.BgnAnalytics;
import com.syvano.core.BgnBaseActivity;
import com.syvano.core.crosspromotions.CrossPromotionLauncher;
import com.bumptech.glide.Glide;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.valsalor.netoptimizer.R;

import app.support2.AppUtils;
import app.support2.TaskUtils;
import app.support2.ResultCallback;
import app.support2.ViewHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class ConnectedViewFragment extends Fragment {
    /**
     * Only the auto-scroll runnable is posted here, which is why stopAutoScroll can safely remove
     * everything queued on this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView icon;
    private TextView title;
    private LinearLayout indicatorContainer;
    private CustomViewPager pager;
    private TextView actionButton;
    private CircularProgressIndicator progress;
    /**
     * True when the last pager touch event was DOWN or MOVE. onPagerTouch compares each new event
     * against it to detect when touching starts or ends.
     */
    private boolean touching = false;
    private Data data;
    /**
     * Chooses the suffix appended to the promotion link when the action button is clicked.
     */
    private boolean afterConnect = false;

    public ConnectedViewFragment() {
    }

    /**
     * Needs data to be non-null. The URL is the landing_base_url string, then the package name,
     * then "/pagesize.txt".
     */
    private String getPageSizeUrl() {
        return getString(R.string.landing_base_url) + data.getPackageName() + "/pagesize.txt";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discovery_launcher, container, false);
    }

    @Override
    public void onDestroyView() {

        // Glide requires clearDiskCache to run off the main thread, so only the memory cache is
        // cleared here directly.
        if (getContext() != null) {

            Glide manager = Glide.get(getContext());
            manager.clearMemory();
            ThreadHelper.runInBackground(manager::clearDiskCache);
        }

        // Session values are kept across a configuration change such as rotation, so the recreated
        // view still has its referrer. A missing activity counts as a final teardown.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            SessionState.clearCachedIp();
            SessionState.clearReferrer();
            SessionState.clearSessionId();
        }


        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        bindContent(savedInstanceState);
        // The view event is sent only on first creation, not after a restore. Its key is the
        // referrer plus "_view", so referrer "home" gives "home_view".
        if (savedInstanceState == null)
            BgnAnalytics.newEventForKey(view.getContext(), SessionState.getReferrer() + "_view").send();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // bindContent reads the value back under the same key, so the two keys must stay equal.
        outState.putParcelable("com.martianmode.discoverylauncher.INSTANCE_DATA", data);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This can start before setupPager has run; the runnable only checks isAdded and that
        // pager is not null.
        startAutoScroll();
    }

    @Override
    public void onStop() {
        stopAutoScroll();
        super.onStop();
    }

    private void initViews(View view) {
        icon = view.findViewById(R.id.icon);
        title = view.findViewById(R.id.title);
        indicatorContainer = view.findViewById(R.id.indicatorContainer);
        pager = view.findViewById(R.id.pager);
        actionButton = view.findViewById(R.id.actionButton);
        progress = view.findViewById(R.id.progressBar);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindContent(@Nullable Bundle savedInstanceState) {
        // A Data object already given through setData takes priority over the saved copy.
        if (savedInstanceState != null) {
            if (data == null)
                data = savedInstanceState.getParcelable("com.martianmode.discoverylauncher.INSTANCE_DATA");
        }
        // With no data, nothing is bound, no page count is fetched and the progress indicator
        // keeps showing.
        if (data == null)
            return;

        // This call returns at once. setupPager runs later on the main thread, so the lines below
        // bind the icon, title and button first, while the progress indicator shows.
        fetchPageCount(this::setupPager);

        if (progress != null) {
            progress.setIndicatorColor(data.getAccentColor());
            progress.setIndeterminate(true);
        }
        icon.setImageResource(data.getActiveIconId());
        title.setText(data.getAppNameResId());

        actionButton.setBackground(createRippleBackground(data.getAccentColor()));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment is detached, or in an activity that
                // cannot be cast to BgnBaseActivity. In both cases the click does nothing.
                if (!isAdded() || !(getActivity() instanceof BgnBaseActivity)) {
                    return;
                }

                BgnBaseActivity activity = (BgnBaseActivity) getActivity();

                // For example, with afterConnect true the URL is the dynamic link for the package
                // followed by "/no_after_connect".
                String url = CrossPromotionLauncher.getDynamicLink(data
                        .getPackageName()) + "/" + (afterConnect ? "no_after_connect" : "no_after_disconnect");
                BgnAnalytics.newEventForKey(activity, SessionState.getReferrer() + "_DFF_click").send();

                CrossPromotionLauncher.resolveLink(activity, url, new ResultCallback<Void>() {
                    @Override
                    public void onStart() {
                        TaskUtils.deliver(this);
                    }

                    // Success and error both end the same way, by leaving the screen.
                    @Override
                    public void onResult(Void result) {
                        goBackLater();
                    }

                    @Override
                    public void onError(String errorMessage, Exception error) {
                        goBackLater();
                    }

                    private void goBackLater() {
                        // Hops to the main thread, then lets activity.runWhenSafe decide when
                        // pressBack runs.
                        AppUtils.runOnMain(() -> finishSafely(activity));
                    }

                    private void finishSafely(BgnBaseActivity activity) {
                        if (activity != null) {
                            activity.runWhenSafe(() -> pressBack(activity));
                        }
                    }

                    private void pressBack(BgnBaseActivity activity) {
                        if (activity != null) {
                            activity.onBackPressed();
                        }
                    }

                });

            }
        });
        // The pulse repeats with no end until the view's animation is cleared.
        actionButton.startAnimation(createPulseAnimation());
    }

    /**
     * Only changes in touch state act, so a stream of MOVE events does not restart the 3.5-second
     * timer each time. UP, CANCEL and every other action count as not touching and resume
     * auto-scroll.
     */
    private boolean onPagerTouch(View v, MotionEvent event) {
        boolean currentlyTouching = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
        if (currentlyTouching != touching) {
            if (currentlyTouching) {
                // Neues Touch-Event
                stopAutoScroll();
            } else {
                startAutoScroll();
            }
        }
        touching = currentlyTouching;
        // Don't consume the event so the pager still handles the touch
        return false;
    }

    /**
     * The page count can arrive after the fragment has been detached, and then nothing is built.
     * The value is at least 1 when parsed, or 3 on a handled failure.
     */
    private void setupPager(Integer pageCount) {
        if (!isAdded()) {
            return;
        }
        // One dot is made per page. createDot returns null once the activity is gone, so fewer
        // dots than pages can be added.
        for (int i = 0; i < pageCount; i++) {
            View dot = createDot(data.getAccentColor());

            if (dot != null) {
                indicatorContainer.addView(dot);
            }
        }

        pager.setPageMargin(dpToPx(16));
        pager.setAdapter(new LandingPageAdapter(data.getPackageName(), pageCount));
        // Starting at a multiple of pageCount makes PageChangeListener's modulo map the first
        // position to dot 0, matching the dot selected below. For example, 3 pages start at item
        // 3000, and 3000 % 3 = 0. It also leaves 3000 positions to swipe back through.
        pager.setCurrentItem(pageCount * 1000, false);
        pager.setOnTouchListener(this::onPagerTouch);

        pager.addOnPageChangeListener(new PageChangeListener(this, pageCount));
        if (indicatorContainer.getChildCount() > 0) {
            indicatorContainer.getChildAt(0).setSelected(true);
        }

        ViewHelper.setGone(progress);
    }

    /**
     * Selects exactly the dot at selectedPosition and clears the rest. A position outside 0 to
     * childCount−1 leaves no dot selected.
     */
    final void selectDot(int selectedPosition) {
        for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
            indicatorContainer.getChildAt(i).setSelected(i == selectedPosition);
        }
    }

    /**
     * Any pending chain is cancelled first, so repeated calls never run two auto-scrolls at once.
     * Each run moves one page forward with animation and reposts itself 3500 ms later.
     */
    private void startAutoScroll() {
        stopAutoScroll();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || pager == null) {
                    return;
                }
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                handler.postDelayed(this, 3500);
            }
        }, 3500);
    }

    private void stopAutoScroll() {
        handler.removeCallbacksAndMessages(null);
    }


    private int dpToPx(float dp) {
        // The cast truncates rather than rounds. For example, 3 dp at density 2.625 is 7.875,
        // which becomes 7 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Moves each RGB channel toward 255 by percent of its remaining distance and returns an opaque
     * color, dropping the input alpha. Example: red 100 at 25% gives 100 + 155 × 0.25 = 138.75,
     * which rounds to 139. The min caps channels when percent is above 100.
     */
    public static int lightenColor(int color, float percent) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        float p = percent / 100;

        int rNew = (int) Math.round(r + (255 - r) * p);
        int gNew = (int) Math.round(g + (255 - g) * p);
        int bNew = (int) Math.round(b + (255 - b) * p);

        rNew = Math.min(rNew, 255);
        gNew = Math.min(gNew, 255);
        bNew = Math.min(bNew, 255);

        return Color.rgb(rNew, gNew, bNew);
    }

    public static ColorStateList buildColorStateList(int selectedColor) {
        int[][] states = buildStateList();
        int[] colors = buildColorArray(selectedColor);
        return new ColorStateList(states, colors);
    }

    /**
     * The entries line up by index with the specs from buildStateList: base, lighter, lighter,
     * base.
     */
    private static int[] buildColorArray(int selectedColor) {
        final int[] colors = new int[]{
                selectedColor,
                lightenColor(selectedColor, 25),
                lightenColor(selectedColor, 25),
                selectedColor
        };
        return colors;
    }

    /**
     * ColorStateList returns the color of the first spec that matches, so order decides the
     * result. An enabled view gets the base color, and a disabled one gets the 25% lighter color.
     */
    private static int[][] buildStateList() {
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_pressed}  // pressed
        };
        return states;
    }

    private Drawable createRippleBackground(int baseColor) {
        // The rounded background follows the view's state through the color list. The mask is a
        // separate rounded shape that keeps the ripple inside the same 50 dp corners.
        ColorStateList alphaColor = buildColorStateList(baseColor);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(50));
        background.setColor(alphaColor);
        // The ripple color is white with alpha 0x40, drawn over the background when pressed.
        int maskColor = 0x40FFFFFF;
        return new RippleDrawable(ColorStateList.valueOf(maskColor), background, createRoundedBackground(alphaColor.getDefaultColor()));
    }

    /**
     * Delivers one value to the callback on the main thread: the parsed count, raised to at least
     * 1, or 3 after a non-200 response or any caught exception. Example: a body of "4\n" gives 4;
     * "0" or "-2" gives 1; text or a number beyond int range gives 3.
     */
    private void fetchPageCount(AppUtils.Consumer<Integer> callback) {
        final String pageSizeUrl = getPageSizeUrl();
        ThreadHelper.runInBackground(new Runnable() {
            @Override
            public void run() {

                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(pageSizeUrl).openConnection();
                    // Five seconds each for connecting and reading, so a slow server falls back to
                    // 3 pages instead of leaving the spinner up for a long time.
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(5000);
                    try {
                        connection.connect();
                        int code = connection.getResponseCode();

                        if (code != HttpURLConnection.HTTP_OK) {
                            Log.e("AdPopupFragment", "Error response returned, code: " + code);
                            ThreadHelper.runOnMain(() -> fallbackOnConnectError(callback));
                            // The return still runs the finally block, so the connection is
                            // disconnected on this path too.
                            return;
                        }

                        StringBuilder content = new StringBuilder();

                        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                            String inputLine;
                            while ((inputLine = bufferedReader.readLine()) != null) {
                                content.append(inputLine).append("\n");
                            }
                        } catch (Exception e) {
                            Log.e("AdPopupFragment", "Error while reading input stream.", e);
                            ThreadHelper.runOnMain(() -> fallbackOnReadError(callback));
                            return;
                        }

                        // Removes the newline appended after the last line. A body that is only
                        // "\n" is left for trim to empty, and that empty string then fails parsing
                        // and falls back to 3.
                        if (content.length() > 1) {
                            content.deleteCharAt(content.length() - 1);
                        }

                        String trimmedContent = content.toString().trim(); // remove leading and trailing spaces
                        final int intValue;

                        try {
                            intValue = Integer.valueOf(trimmedContent);
                        } catch (NumberFormatException e) {
                            Log.e("AdPopupFragment", "Error while parsing content from server: " + trimmedContent);
                            ThreadHelper.runOnMain(() -> fallbackOnParseError(callback));
                            return;
                        }

                        ThreadHelper.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                // Math.max keeps the pager and the modulo in PageChangeListener
                                // away from a zero page count.
                                callback.run(Math.max(1, intValue));
                            }
                        });
                    } catch (Exception e) {
                        Log.e("AdPopupFragment", "Error while connecting landing page.", e);
                        ThreadHelper.runOnMain(() -> fallbackOnConnectError(callback));
                    } finally {
                        try {
                            connection.disconnect();
                        } catch (Exception ignore) {

                        }
                    }
                } catch (IOException e) {
                    Log.e("AdPopupFragment", "Error while opening connection to landing page.", e);
                    ThreadHelper.runOnMain(() -> fallbackOnOpenError(callback));
                }

            }

            // Each failure kind falls back to the same three pages; they are kept apart only so
            // each path has its own method.
            private void fallbackOnReadError(AppUtils.Consumer<Integer> callback) {
                callback.run(3);
            }

            private void fallbackOnParseError(AppUtils.Consumer<Integer> callback) {
                callback.run(3);
            }

            private void fallbackOnConnectError(AppUtils.Consumer<Integer> callback) {
                callback.run(3);
            }

            private void fallbackOnOpenError(AppUtils.Consumer<Integer> callback) {
                callback.run(3);
            }
        });
    }


    private Drawable createRoundedBackground(int backgroundColor) {
        // RoundRectShape takes eight values, an x and y radius for each of the four corners. All
        // are 50 dp and there is no inner cut-out.
        float[] outerRadii = new float[8];
        Arrays.fill(outerRadii, dpToPx(50));
        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRectShape);
        shapeDrawable.getPaint().setColor(backgroundColor);
        return shapeDrawable;
    }

    private Animation createPulseAnimation() {
        // Shrinks to 87% around the view's center over 300 ms, then reverses, so one full
        // in-and-out pulse takes 600 ms.
        ScaleAnimation animation = new ScaleAnimation(1f, 0.87f, 1f, 0.87f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }


    private ColorStateList createSelectedColorList(int selectedDot) {
        // The empty spec matches every state, so it must stay last. The accent color shows only
        // while a dot is selected, and otherwise the dot uses a fixed opaque color.
        int[][] states = {{android.R.attr.state_selected}, {}};
        int[] colors = {selectedDot, 0xffa9a9a9};
        return new ColorStateList(states, colors);
    }

    private Drawable createDotDrawable(int selectedDot) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(createSelectedColorList(selectedDot));
        return dot;
    }

    @Nullable
    private View createDot(int selectedDot) {
        if (getActivity() == null) {
            return null;
        }
        final int margin = dpToPx(3);

        // Dots are 9 dp in landscape and 12 dp otherwise, both with 3 dp gaps on each side.
        int size = dpToPx(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 9 : 12);
        View imageView = new View(getActivity());
        imageView.setSelected(false);
        // Once attached, sets left and right margins to the 3 dp gap and top and bottom to 0 on
        // whatever MarginLayoutParams the view then holds.
        imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).setMargins(margin, 0, margin, 0);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(size, size);
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        imageView.setLayoutParams(layoutParams);
        imageView.setBackground(createDotDrawable(selectedDot));
        return imageView;
    }

    @SuppressWarnings("UnusedReturnValue")
    public ConnectedViewFragment setAfterConnect(boolean afterConnect) {
        this.afterConnect = afterConnect;
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public ConnectedViewFragment setData(Data data) {
        this.data = data;
        return this;
    }
}
