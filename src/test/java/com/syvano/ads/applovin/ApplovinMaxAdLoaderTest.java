package com.syvano.ads.applovin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;
import com.valsalor.netoptimizer.activities.NewSetupWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.ads.AdManager;
import v4.Prefs;
import y4.AppContext;

/**
 * The loader NetOptimizer builds, as the program uses it: nothing loads before consent; once the
 * setup wizard's agree is given, the main screen's footer gets a banner and the ad facade binds a
 * native ad in the home ad layout (the banner and native listeners hear their load events).
 */
@RunWith(RobolectricTestRunner.class)
public class ApplovinMaxAdLoaderTest {
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void adsLoadOnceConsentIsGiven() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        NewSetupWizardActivity wizard = Robolectric.buildActivity(NewSetupWizardActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        // The browser's search tab asks the facade for its native ad this way.
        ViewGroup nativeBox = new FrameLayout(first);
        AdManager facade = new AdManager(first);
        facade.setNative(AppContext.get(), nativeBox);
        facade.showNativeAd();
        idle(1000);
        ViewGroup footer = first.findViewById(R.id.footer_container);
        assertEquals("no banner before consent", 0, footer.getChildCount());
        assertEquals("no native ad before consent", 0, nativeBox.getChildCount());

        wizard.findViewById(R.id.agree_button).performClick();
        Prefs.putBoolean(app, "isTutorialShowed", true);
        // The first opening starts the ad SDK; the footer asks for its banner once it has started,
        // on the next opening of the main screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle(1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        footer = main.findViewById(R.id.footer_container);
        for (int i = 0; i < 50 && (footer.getChildCount() == 0 || nativeBox.getChildCount() == 0); i++) {
            idle(100);
        }
        assertEquals(1, footer.getChildCount());
        assertEquals("Ad", ((TextView) ((ViewGroup) footer.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(1, nativeBox.getChildCount());
        assertEquals("Ad", ((TextView) nativeBox.findViewById(R.id.ad_title_text_view)).getText().toString());
    }
}
