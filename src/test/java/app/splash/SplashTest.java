package app.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import v4.Prefs;

/**
 * On a later start (setup done, the privacy note accepted, the main screen opened before) the main
 * screen opens under the splash, which shows its interstitial and then goes; the footer banner
 * follows the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashShowsItsAdThenGoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String key : new String[]{"privacyCheck", "privacyCheckV2", "isFirstOpening", "isTutorialShowed", "privacyNote"}) {
            Prefs.putBoolean(app, key, true);
        }
        SplashAdManager.recordMainScreenOpened(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = main.findViewById(R.id.splash_container);
        assertNotNull("the splash is shown", splash.getParent());
        ViewGroup footer = main.findViewById(R.id.footer_container);
        assertEquals(0, footer.getChildCount());

        for (int i = 0; i < 100 && (splash.getParent() != null || footer.getChildCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNull("the splash is gone", splash.getParent());
        assertEquals(1, footer.getChildCount());
    }
}
