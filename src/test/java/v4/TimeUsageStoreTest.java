package v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The usage store keeps one row per DNS server with its summed connected time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeUsageStoreTest {
    @Test
    public void recordsAndSumsTimePerDns() {
        TimeUsageStore store = new TimeUsageStore(RuntimeEnvironment.getApplication());
        assertEquals("-1", store.getUsage("127.0.0.2"));

        store.insertUsage("Local A", "127.0.0.2", "60000");
        store.insertUsage("Local B", "127.0.0.3", "1000");
        store.updateUsage("127.0.0.2", String.valueOf(Long.parseLong(store.getUsage("127.0.0.2")) + 30000));
        store.close();

        TimeUsageStore reopened = new TimeUsageStore(RuntimeEnvironment.getApplication());
        assertEquals("90000", reopened.getUsage("127.0.0.2"));
        try (Cursor cursor = reopened.querySessions()) {
            assertTrue(cursor.moveToNext());
            assertEquals("Local A", cursor.getString(1));
            assertEquals("127.0.0.2", cursor.getString(2));
            assertEquals("90000", cursor.getString(3));
            assertTrue(cursor.moveToNext());
            assertEquals("127.0.0.3", cursor.getString(2));
            assertEquals("1000", cursor.getString(3));
            assertFalse(cursor.moveToNext());
        }
        reopened.close();
    }
}
