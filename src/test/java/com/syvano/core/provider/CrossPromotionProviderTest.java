package com.syvano.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The cross-promotion store: a saved deep link is kept in the cross_promotions table and served back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrossPromotionProviderTest {
    @Test
    public void savedDeepLinkIsServedByTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String authority = app.getPackageName() + ".CPProvider";
        CPProvider provider = Robolectric.setupContentProvider(CPProvider.class, authority);
        // The app itself is the caller, as when it stores a link in its own provider.
        shadowOf(provider).setCallingPackage(app.getPackageName());

        CrossPromotionManager.saveDeepLinkAsync(app, "com.syvano.hypervpn");

        Uri uri = Uri.parse("content://" + authority + "/cross_promotions");
        String stored = null;
        long utcTime = 0;
        for (int i = 0; i < 100 && stored == null; i++) {
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    stored = c.getString(c.getColumnIndexOrThrow("target_package"));
                    utcTime = c.getLong(c.getColumnIndexOrThrow("utc_time"));
                }
            }
            if (stored == null) Thread.sleep(50);
        }

        assertEquals("com.syvano.hypervpn", stored);
        assertTrue(utcTime > 0);
    }
}
