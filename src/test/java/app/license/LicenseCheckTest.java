package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The licence check at start-up: without a licence from the store the app is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseCheckTest
{
    @Test
    public void unlicensedInstallIsRefused() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        List<boolean[]> results = new ArrayList<>();

        LicenseChecker checker = LicenseManager.init(app, "public-key");
        checker.check(true, (licensed, pending, error) -> results.add(new boolean[]{licensed, pending, error}));

        // The check runs in the background and answers on the main thread.
        for (int i = 0; i < 100 && results.isEmpty(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, results.size());
        assertFalse(results.get(0)[0]);
        assertFalse(checker.isLicensed());
        assertFalse(LicenseManager.getInstance().isLicensed());
    }
}
