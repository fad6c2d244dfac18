/*
 * Resolves a short promotion link by requesting it without following redirects, reading the 302
 * Location header and launching that target as a browsable Intent, with a full-window progress
 * overlay shown meanwhile. resolveLinkWithListener checks the input, the "page.link" marker and
 * connectivity. startRedirect then schedules the overlay to appear at 200 ms and to be removed by
 * 10 s, and runs openCrossPromotion on a background thread. Outcomes reach the ResultCallback on
 * the UI thread through postToUi or runOnMain. showProgressView and the removal runnable share a
 * lock and a show flag, so the overlay is not added once removal has been requested. A static map
 * and two contains-based lookup chains tie package names to link prefixes, and the Retrofit
 * service and user agent are cached lazily in static fields.
 */
package com.syvano.core.crosspromotions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

import app.network.NetworkConfig;
import app.support2.AppUtils;
import app.support2.DeviceUtils;
import app.support2.Logger;
import app.support2.BuildFlags;
import app.support2.MutableValue;
import app.support2.OptionalValue;
import app.support2.ResultCallback;

import com.syvano.core.BgnBaseActivity;
import com.syvano.core.ClipboardHandler;
import com.syvano.core.R;
import com.syvano.core.provider.CrossPromotionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

public class CrossPromotionLauncher {
    private static final String logTag = "y";
    /**
     * Package name to link prefix, filled once in the static block and read only by
     * getDynamicLink.
     */
    private static final Map<String, String> dynamicLinks = new HashMap<>();
    /**
     * When true, openRedirect copies the link data to the clipboard before redirecting.
     */
    private static final AtomicBoolean loggingEnabled = new AtomicBoolean(false);
    /**
     * Built on first use by getService and reused by later calls.
     */
    private static RedirectApi service;
    private static String userAgent;

    static {
        dynamicLinks.put("com.martianmode.applock", "https://applocker.page.link");
        dynamicLinks.put("mobi.bgn.launcher", "https://bgnlauncher.page.link");
        dynamicLinks.put("com.sampledev.dnschanger", "https://dnschanger.page.link");
        dynamicLinks.put("com.valsalor.netoptimizer", "https://nocrossprom.page.link");
        dynamicLinks.put("com.sampledev.gamebooster3", "https://gbcrossprom.page.link");
        dynamicLinks.put("mobi.bgn.gamingvpn", "https://gamingvpn.page.link");
        dynamicLinks.put("com.syvano.hypervpn", "https://cyberguardvpn.page.link");
        dynamicLinks.put("photo.vault.hide.safe.secret.gallery", "https://bgnphotovault.page.link");
    }

    private static void failNullInput(ResultCallback<Void> callback) {
        callback.onError("Activity or the URL is null.", null);
    }

    private static void failNotPageLink(ResultCallback<Void> callback) {
        callback.onError("The URL does not contain \"page.link\" in its redirection. Performing auto redirect.", null);
    }

    private static void failNoInternet(ResultCallback<Void> callback) {
        callback.onError("No internet connection.", null);
    }

    private static void tintDrawable(Drawable drawable) {
        // SRC_ATOP recolours only the drawable's painted pixels with progressColor, leaving
        // transparent areas transparent.
        drawable.setColorFilter(new PorterDuffColorFilter(progressColor, PorterDuff.Mode.SRC_ATOP));
    }

    @NonNull
    private static Integer getWindowFlags(@NonNull WindowManager.LayoutParams attributes) {
        return attributes.flags;
    }

    private static void showProgressView(BgnBaseActivity activity,
                                          boolean isTranslucent,
                                          @NonNull Object lock,
                                          @NonNull MutableValue<Boolean> showProgressHolder,
                                          @NonNull MutableValue<View> viewHolder) {

        WindowManager windowManager = activity.getWindowManager();
        // Inflated without a parent, because it becomes the root of its own window through
        // addView.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.cross_promotion_progress, null, false);

        ProgressBar progressBar = contentView.findViewById(R.id.progress_bar);
        if (BuildFlags.tintEnabled) {
            // Tinting needs both BuildFlags.tintEnabled and a progressColor other than
            // TRANSPARENT, which is its default.
            if (progressBar != null && progressColor != Color.TRANSPARENT)
                AppUtils.ifNotNull(progressBar.getIndeterminateDrawable(), CrossPromotionLauncher::tintDrawable);
        }

        // Full-screen application window at 0,0; the flags argument of 0 is replaced at 302 by the
        // activity window's flags.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                0, 0, WindowManager.LayoutParams.TYPE_APPLICATION,
                0, PixelFormat.TRANSPARENT);

        // Missing windows or attributes fall back to 0 flags, and in the same way to 0 system UI
        // visibility below.
        Integer finalWindowFlags = OptionalValue.of(activity.getWindow())
                .map(Window::getAttributes)
                .map(CrossPromotionLauncher::getWindowFlags).orElse(0);

        //noinspection ResourceType
        int systemUiVisibility = OptionalValue.of(activity.getWindow())
                .map(Window::getDecorView)
                .map(View::getSystemUiVisibility)
                .orElse(0);

        lp.flags = finalWindowFlags;

        // The overlay copies the activity's system UI visibility, so adding it does not change how
        // the status and navigation bars are shown.
        contentView.setSystemUiVisibility(systemUiVisibility);

        // for a transparent background, stop laying out over the whole screen and drop the dim
        if (isTranslucent) {
            lp.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            lp.dimAmount = 0;
            lp.format = PixelFormat.TRANSLUCENT;
        }

        boolean canShow;
        synchronized (lock) {
            // The flag is read under the shared lock; once the removal runnable has cleared it,
            // the view is never added and viewHolder stays empty.
            canShow = showProgressHolder.getValue();
        }
        if (canShow) {
            try {
                // The listener is registered before addView so that the attach event schedules its
                // own 10 s removal.
                contentView.addOnAttachStateChangeListener(new ProgressViewAttachListener(contentView, windowManager));
                windowManager.addView(contentView, lp);
                // The view is stored only after addView succeeds, so removeSafe only ever finds a
                // view that was added; a failed add is just logged.
                viewHolder.setValue(contentView);
            } catch (Exception e) {
                Log.e(logTag, "Exception while adding progress view.", e);
            }
        }
    }

    private static void failRedirect(Exception e, ResultCallback<Void> callback) {
        callback.onError("Exception while redirecting after response.", e);
    }

    private static void postRedirectFailure(ResultCallback<Void> callback, Exception e) {
        AppUtils.ifNotNull(callback, result -> failRedirect(e, result));
    }

    private static void succeed(ResultCallback<Void> callback) {
        callback.onResult(null);
    }

    /**
     * Runs on the UI thread after a Location header has been parsed into an Intent.
     */
    private static void openRedirect(BgnBaseActivity activity,
                                     String url,
                                     AppUtils.Mapper<Intent, Boolean> redirectInterceptor,
                                     Intent intent,
                                     ResultCallback<Void> callback) {

        if (loggingEnabled.get()) {
            try {
                ClipboardHandler clipboardHandler = ClipboardHandler.getInstance(activity.getApplicationContext());
                // Tab-separated link id, full URL and display name; any failure while copying is
                // ignored and the redirect goes on.
                String linkData = getLinkId(url)
                        + "\t"
                        + url
                        + "\t"
                        + getAppName(url);
                clipboardHandler.copyText("link data", linkData);
            } catch (Exception ignored) {
            }
        }

        // An interceptor that returns true takes over the Intent: startActivity and the deep-link
        // save are skipped, yet success is still reported.
        if (redirectInterceptor == null || !redirectInterceptor.apply(intent)) {
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(logTag, "Exception while redirecting after response.", e);
                // If no activity can start the Intent, the original URL is opened instead, and the
                // callback gets an error rather than success.
                AppUtils.openUrl(activity, url, true);
                activity.postToUi(() -> postRedirectFailure(callback, e));
                return;
            }

            String deepLinkPackageName = getPackageForLink(url);
            // Only links that match a known prefix save a package name; unknown links give "" and
            // save nothing.
            if (!TextUtils.isEmpty(deepLinkPackageName))
                CrossPromotionManager.saveDeepLinkAsync(activity, deepLinkPackageName);
        }

        AppUtils.ifNotNull(callback, CrossPromotionLauncher::succeed);
    }

    private static void failRedirectAfter(Exception e, ResultCallback<Void> callback) {
        callback.onError("Exception while redirecting after response.", e);
    }

    private static void postRedirectAfterFailure(ResultCallback<Void> callback, Exception e) {
        AppUtils.ifNotNull(callback, result -> failRedirectAfter(e, result));
    }

    private static void failDestroyed(ResultCallback<Void> callback) {
        callback.onError("Activity is destroyed after the response.", null);
    }

    private static void postDestroyed(ResultCallback<Void> callback) {
        AppUtils.ifNotNull(callback, CrossPromotionLauncher::failDestroyed);
    }

    private static void failWith(String response, ResultCallback<Void> callback) {
        callback.onError(response, null);
    }

    private static void postFailureMessage(ResultCallback<Void> callback, String response) {
        AppUtils.ifNotNull(callback, result -> failWith(response, result));
    }

    private static void failStatus(Exception e, ResultCallback<Void> callback) {
        callback.onError("Exception occurred while getting redirect status.", e);
    }

    private static void postStatusFailure(ResultCallback<Void> callback, Exception e) {
        AppUtils.ifNotNull(callback, result -> failStatus(e, result));
    }

    /**
     * Runs on a background thread: it blocks on the HTTP call and hands every outcome to the UI
     * thread.
     */
    private static void openCrossPromotion(String url, BgnBaseActivity activity,
                                           Runnable removeProgressViewCallback,
                                           AppUtils.Mapper<Intent, Boolean> redirectInterceptor,
                                           ResultCallback<Void> callback) {
        boolean isRedirected = false;

        try {
            Logger.logVerbose(logTag, "Opening cross promotion with URL: " + url);
            // The request goes out with the device's default WebView user agent and, through
            // getService, without following redirects.
            Call<Void> call = getService().fetchRedirect(url, getUserAgent(activity));
            Response<Void> response = call.execute();
            // The overlay removal is requested as soon as a response arrives; the finally block
            // runs it again, so the overlay also goes away when execute throws.
            removeProgressViewCallback.run();

            // Only a 302 status counts as a redirect; every other code, 301 included, goes to the
            // failure branch with the code and message.
            if (response != null && response.code() == 302) {
                String location = response.headers().get("Location");
                new StringBuilder().append("Location found: ").append(location);
                // An activity that is finishing or destroyed gets an error instead of a redirect
                // attempt.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    AppUtils.runOnMain(() -> postDestroyed(callback));
                } else {
                    try {
                        // Flags 0 parse the Location string as an intent URI, so both plain URLs
                        // and intent: URIs become an Intent.
                        Intent intent = Intent.parseUri(location, 0);
                        // Adding BROWSABLE and clearing the component and selector make the Intent
                        // resolve only through browsable intent filters, never to a named
                        // component.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        activity.postToUi(() -> openRedirect(activity, url, redirectInterceptor, intent, callback));
                        // Set only once the redirect has been posted; every other path ends in the
                        // warning below.
                        isRedirected = true;
                    } catch (Exception e) {
                        Log.e(logTag, "Exception while redirecting after response.", e);
                        // A Location that cannot be parsed falls back to opening the original URL,
                        // and an error is still reported.
                        AppUtils.openUrl(activity, url, true);
                        activity.postToUi(() -> postRedirectAfterFailure(callback, e));
                    }
                }
            } else {
                String message = "Location not found. Code: " + response.code() + ", message: " + response.message();
                Log.w(logTag, message);
                activity.postToUi(() -> postFailureMessage(callback, message));
            }
        } catch (Exception e) {
            Log.e(logTag, "Exception occurred while getting redirect status.", e);
            activity.postToUi(() -> postStatusFailure(callback, e));
        } finally {
            removeProgressViewCallback.run();
            if (!isRedirected) {
                Logger.logWarning(logTag, "Failed to open the cross promotion with URL: " + url);
            }
        }

    }

    public static void resolveLink(@Nullable BgnBaseActivity activity,
                                   @Nullable String url,
                                   @Nullable ResultCallback<Void> callback) {
        resolveLinkWithListener(activity, url, callback, null);
    }

    public static void resolveLinkWithListener(@Nullable BgnBaseActivity activity,
                                               @Nullable String url,
                                               @Nullable ResultCallback<Void> callback,
                                               @Nullable AppUtils.Mapper<Intent, Boolean> redirectInterceptor) {

        // Null or empty input is rejected with nothing opened.
        if (activity == null || TextUtils.isEmpty(url)) {
            AppUtils.ifNotNull(callback, CrossPromotionLauncher::failNullInput);
            return;
        }

        // A URL without "page.link" is opened directly, and the callback hears onError before it
        // is opened.
        if (!url.contains("page.link")) {
            AppUtils.ifNotNull(callback, CrossPromotionLauncher::failNotPageLink);
            AppUtils.openUrl(activity, url, true);
            return;
        }

        // Without a connection only the error is reported and nothing is opened.
        if (!DeviceUtils.hasInternetConnection(activity)) {
            AppUtils.ifNotNull(callback, CrossPromotionLauncher::failNoInternet);
            return;

        }

        // onStart fires only after all three checks pass, just before the redirect starts.
        AppUtils.ifNotNull(callback, ResultCallback::onStart);
        startRedirect(activity, url, false, callback, redirectInterceptor);
    }

    private static void startRedirect(BgnBaseActivity activity,
                                      String url,
                                      boolean transparentBackground,
                                      ResultCallback<Void> callback,
                                      AppUtils.Mapper<Intent, Boolean> redirectInterceptor) {
        // Shared between showProgressView, which fills it, and removeSafe, which empties it; both
        // run on the UI thread.
        MutableValue<View> viewHolder = new MutableValue<>();
        // Starts true, so the scheduled show adds the overlay unless removal comes first.
        MutableValue<Boolean> showProgressHolder = new MutableValue<>(true);

        Object lock = new Object();
        Runnable addProgressViewTask = () -> showProgressView(activity, transparentBackground, lock, showProgressHolder, viewHolder);
        Runnable removeProgressViewTask = new Runnable() {
            private void removeSafe(@NonNull MutableValue<View> viewHolder,
                                    @NonNull BgnBaseActivity activity,
                                    Runnable showViewTask) {
                // Takes the view out of the holder; when nothing was added, or it is no longer
                // attached, only the pending callbacks are cancelled.
                View view = AppUtils.takeValue(viewHolder, true);
                if (view != null && ViewCompat.isAttachedToWindow(view)) {
                    try {
                        activity.getWindowManager().removeView(view);
                    } catch (Exception e) {
                        AppUtils.logException(e);
                    }
                }

                // Cancels a show that is still pending and this runnable's own 10 s posting, so
                // neither fires after removal.
                activity.removeUiCallback(showViewTask);
                activity.removeUiCallback(this);
            }

            @Override
            public void run() {
                synchronized (lock) {
                    // Cleared under the lock before the main-thread removal is posted, so a show
                    // that has not run yet sees false and adds nothing.
                    showProgressHolder.setValue(false);
                }
                AppUtils.runOnMain(() -> removeSafe(viewHolder, activity, addProgressViewTask));
            }
        };

        // A response within 200 ms requests removal before this fires, so fast redirects never
        // show the overlay.
        activity.postToUiDelayed(addProgressViewTask, 200);
        // Caps the overlay at 10 s even if the request never completes.
        activity.postToUiDelayed(removeProgressViewTask, 10000);


        // The network call must stay off the UI thread because openCrossPromotion uses the
        // blocking Call.execute.
        AppUtils.runInBackground(() -> openCrossPromotion(url, activity, removeProgressViewTask, redirectInterceptor, callback));
    }

    /**
     * TRANSPARENT is the value that turns tinting off at 282.
     */
    private static int progressColor = Color.TRANSPARENT;

    public static void setProgressColor(@ColorInt int progressColor) {
        CrossPromotionLauncher.progressColor = progressColor;
    }

    /**
     * Returns the display name for the first prefix the link contains, or "" for null or unknown
     * links.
     */
    private static String getAppName(String dynamicLink) {
        if (dynamicLink == null) {
            return "";
        }
        if (dynamicLink.contains("https://applocker.page.link")) {
            return "App Locker";
        } else if (dynamicLink.contains("https://gbcrossprom.page.link")) {
            return "Game Booster";
        } else if (dynamicLink.contains("https://bgnlauncher.page.link")) {
            return "Sample Launcher";
        } else if (dynamicLink.contains("https://cyberguardvpn.page.link")) {
            return "Cyberguard VPN";
        } else if (dynamicLink.contains("https://dnschanger.page.link")) {
            return "DNS Changer";
        } else if (dynamicLink.contains("https://gamingvpn.page.link")) {
            return "Gaming VPN";
        } else if (dynamicLink.contains("https://nocrossprom.page.link")) {
            return "Net Optimizer";
        } else if (dynamicLink.contains("https://bgnphotovault.page.link")) {
            return "Photo Vault";
        } else {
            return "";
        }
    }

    /**
     * Kept as a separate chain, not read from dynamicLinks, so a prefix added to the map is not
     * recognised here unless it is added to this chain too.
     */
    private static String getPackageForLink(String link) {
        if (link == null) {
            return "";
        }
        if (link.contains("https://applocker.page.link")) {
            return "com.martianmode.applock";
        } else if (link.contains("https://gbcrossprom.page.link")) {
            return "com.sampledev.gamebooster3";
        } else if (link.contains("https://bgnlauncher.page.link")) {
            return "mobi.bgn.launcher";
        } else if (link.contains("https://cyberguardvpn.page.link")) {
            return "com.syvano.hypervpn";
        } else if (link.contains("https://dnschanger.page.link")) {
            return "com.sampledev.dnschanger";
        } else if (link.contains("https://gamingvpn.page.link")) {
            return "mobi.bgn.gamingvpn";
        } else if (link.contains("https://nocrossprom.page.link")) {
            return "com.valsalor.netoptimizer";
        } else if (link.contains("https://bgnphotovault.page.link")) {
            return "photo.vault.hide.safe.secret.gallery";
        } else {
            return "";
        }
    }

    private static RedirectApi getService() {
        if (service == null) {
            Retrofit.Builder retrofit = new Retrofit.Builder();
            retrofit.baseUrl("https://dummy.url/");
            // Redirects are not followed, so the 302 and its Location header reach
            // openCrossPromotion instead of being followed by the client.
            retrofit.client(NetworkConfig.getClient().followRedirects(false).build());
            service = retrofit.build().create(RedirectApi.class);
        }

        return service;
    }

    public static String getDynamicLink(@NonNull String packageName) {
        String link = dynamicLinks.get(packageName);
        // An unknown package throws NullPointerException with a message naming the package,
        // instead of returning null.
        Objects.requireNonNull(link, packageName + " dynamic link URL is not defined.");
        return link;
    }

    private static String getUserAgent(Context context) {
        // Looked up once and then reused; only an empty cache triggers another lookup.
        if (TextUtils.isEmpty(userAgent))
            userAgent = WebSettings.getDefaultUserAgent(context);

        return userAgent;
    }

    @NonNull
    private static String getLinkId(String url) {
        if (TextUtils.isEmpty(url))
            return "";

        // Example: for a URL ending "/12_34", the last "/" comes just before "12_34", the
        // underscore is at index 2, and "34" is returned.
        int lastIndex = url.lastIndexOf("/");
        if (lastIndex == -1 || lastIndex >= url.length())
            return "";

        String appIdAndAdId = url.substring(lastIndex + 1);
        // Without an underscore indexOf gives -1, so substring(0) returns the whole last segment;
        // a URL ending in "/" gives "".
        int underscoreIndex = appIdAndAdId.indexOf("_");
        return appIdAndAdId.substring(underscoreIndex + 1);
    }

    private interface RedirectApi {
        @GET
        Call<Void> fetchRedirect(@Url String url, @Header("user-agent") String userAgent);

    }
}
