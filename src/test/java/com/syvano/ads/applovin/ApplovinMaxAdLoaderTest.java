package com.syvano.ads.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.applovin.sdk.AppLovinSdk;
import com.valsalor.netoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ads.AdEventListener;
import ads.AdHandler;
import ads.AdLoadCallback;
import ads.AdSize;
import ads.AdViewHolder;
import ads.InterstitialAdBase;
import app.support2.Pair;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplovinMaxAdLoaderTest {
    /** Holds requests back until consent is given, then starts the SDK and runs them. */
    private static final class ConsentGate extends AdHandler {
        private final List<Runnable> pending = new ArrayList<>();
        private boolean consent;

        void giveConsent(Application app) {
            consent = true;
            AppLovinSdk.initializeSdk(app, configuration -> {
                for (Runnable r : pending) r.run();
                pending.clear();
            });
        }

        @Override public void runWhenReady(Runnable runnable) {
            if (consent && AppLovinSdk.getInstance(null).isInitialized()) runnable.run();
            else pending.add(runnable);
        }
        @Override public boolean isReady() {return consent;}
        @Override public boolean isBlocked() {return consent;}
        @Override public boolean canShowAd() {return consent;}
        @Override public boolean hasPendingAd() {return false;}
        @Override public void showAd(Activity activity) {}
        @Override public void loadAd(Activity activity) {}
        @Override public void setActivityState(Activity activity, boolean state) {}
    }

    @Test
    public void adsReachTheirListenersOnceConsentIsGiven() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        ConsentGate gate = new ConsentGate();
        Map<AdType, String> units = new HashMap<>();
        units.put(AdType.INTERSTITIAL, "inter");
        units.put(AdType.BANNER, "banner");
        units.put(AdType.NATIVE, "native");
        ApplovinMaxAdLoader loader = new ApplovinMaxAdLoader(app, "key", gate,
                ApplovinNativeAdViewBuilder.create(R.layout.app_home_ads_layout).iconViewId(R.id.ad_icon_image_view)
                        .titleViewId(R.id.ad_title_text_view).bodyViewId(R.id.ad_body_text_view).callToActionViewId(R.id.ad_cta_button)
                        .advertiserViewId(R.id.ad_advertiser_text_view).mediaViewId(R.id.ad_media_content_view)
                        .optionsViewId(R.id.ad_options_view).build(),
                new HashMap<>(), units, new HashMap<>(), null);

        List<String> events = new ArrayList<>();
        // The names Tab1's AdLoadCallback and the splash listen for.
        loader.setAdListener(null, new InterstitialAdBase() {
            @Override public void onReady(String id) {events.add("ready " + id);}
            @Override public void onShow() {events.add("show");}
            @Override public void onAdOpened() {events.add("opened");}
            @Override public void onDismiss() {events.add("dismiss");}
        });
        loader.setLoadCallback(null, new AdLoadCallback() {
            @Override public void onAdReady(Object ad) {events.add("native ready");}
            @Override public void onAdLoaded() {}
        });

        loader.showInterstitial(activity, null);
        loader.preloadAd(activity, null, null);
        loader.showBanner(activity, null, AdSize.NORMAL, 0, false, new AdEventListener() {
            @Override public void onAdLoaded(String id) {events.add("banner " + id);}
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nothing loads without consent", events.isEmpty());
        assertFalse(loader.canShowInterstitial(activity, null));

        gate.giveConsent(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.contains("ready inter") && events.contains("native ready") && events.contains("banner banner"));
        assertTrue(loader.canShowInterstitial(activity, "inter"));

        events.clear();
        loader.preloadAppOpen(activity, null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("opened", "show", "dismiss"), events);
        assertFalse(loader.canShowInterstitial(activity, null));

        Pair<AdViewHolder, ViewGroup> nativeAd = loader.loadNativeAds(activity, null).orElse(null);
        assertNotNull(nativeAd);
        assertEquals("Ad", ((TextView) nativeAd.getSecond().findViewById(R.id.ad_title_text_view)).getText().toString());
        assertFalse("a native ad is handed out once", loader.loadNativeAds(activity, null).isPresent());

        ViewGroup banner = loader.createBanner(AdSize.NORMAL, null, true);
        assertNotNull(banner);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        assertEquals(loader.getBannerHeight(AdSize.NORMAL), banner.getLayoutParams().height);
    }
}
