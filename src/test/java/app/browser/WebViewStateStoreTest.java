package app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The private browser keeps each tab's page state apart, and keeps none once it has closed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewStateStoreTest
{
    @Test
    public void eachTabGetsItsOwnStateUntilTheBrowserCloses()
    {
        WebViewStateStore store = WebViewStateStore.INSTANCE;
        store.init();
        int first = IdGenerator.INSTANCE.next();
        int second = IdGenerator.INSTANCE.next();
        Bundle page = new Bundle();
        page.putString("url", "https://first.example/");

        store.saveTabState(page, first);
        assertEquals("https://first.example/", store.getTabState(first).getString("url"));
        assertNull(store.getTabState(second));

        store.clear();
        assertNull(store.getTabState(first));
        store.saveTabState(page, first);
        assertNull(store.getTabState(first));
    }
}
