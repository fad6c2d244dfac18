package com.valsalor.netoptimizer.activities.midafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.browser.TabRegistry;
import app.browser.WebViewStateStore;
import app.midafen.ui.SearchTabFragment;

/** The private browser: tabs, search, and closing with its data cleaned. */
@RunWith(RobolectricTestRunner.class)
public class MidaFenActivityTest {
    @Before
    public void acceptPrivacy() {
        // The browser opens only after the privacy consent and note.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("privacyCheck", true).putBoolean("privacyNote", true)
                .putBoolean("isFirstOpening", true).putBoolean("isTutorialShowed", true).commit();
    }

    private static ActivityController<MidaFenActivity> open(Intent intent) {
        ActivityController<MidaFenActivity> c = Robolectric.buildActivity(MidaFenActivity.class, intent).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tab(int i) {
        return TabRegistry.INSTANCE.getTabs().get(i).getFragment().requireView();
    }

    private static String url(View tab) {
        return shadowOf((WebView) tab.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void mainButtonOpensBrowserWhoseTabsKeepTheirPages() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.private_browser_button).performClick();
        mc.pause().stop();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MidaFenActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<MidaFenActivity> c = open(started);
        MidaFenActivity browser = c.get();
        TextView count = browser.findViewById(R.id.tv_tab_count);
        // MainActivity started the ads: the start page shows one native ad, not one per reload.
        assertEquals(1, ((ViewGroup) tab(0).findViewById(R.id.banner_container)).getChildCount());

        tab(0).findViewById(R.id.googleShortcut).performClick();
        count.performClick();
        idle();
        browser.findViewById(R.id.iv_new_tab).performClick();
        idle();
        assertEquals("2", count.getText().toString());
        assertTrue(TabRegistry.INSTANCE.getTabs().get(0).getFragment().isHidden());

        count.performClick();
        idle();
        ((RecyclerView) browser.findViewById(R.id.rv_tabs)).getChildAt(0).performClick();
        idle();
        SearchTabFragment first = TabRegistry.INSTANCE.getTabs().get(0).getFragment();
        assertFalse(first.isHidden());
        assertEquals("https://www.google.com", url(tab(0)));

        count.performClick();
        idle();
        ((RecyclerView) browser.findViewById(R.id.rv_tabs)).getChildAt(1).findViewById(R.id.iv_tab_close).performClick();
        idle();
        assertEquals("1", count.getText().toString());
        assertEquals(first, TabRegistry.INSTANCE.getTabs().get(0).getFragment());

        c.pause();
        assertNotNull(WebViewStateStore.INSTANCE.getTabState(TabRegistry.INSTANCE.getTabs().get(0).getId()));
    }

    @Test
    public void searchLoadsInCurrentTab() {
        open(new Intent());
        EditText search = tab(0).findViewById(R.id.searchBar);
        search.setText("private browsing");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://www.google.com/search?q=private%20browsing", url(tab(0)));
        assertEquals(View.GONE, tab(0).findViewById(R.id.shortcuts).getVisibility());
        // The tab keeps the sites' local and session storage, which the shortcut sites need.
        assertTrue(((WebView) tab(0).findViewById(R.id.webView)).getSettings().getDomStorageEnabled());
    }

    @Test
    public void closeCleansDataAndLeadsBackToMain() {
        MidaFenActivity browser = open(new Intent()).get();
        CookieManager.getInstance().setCookie("https://example.test", "session=1");
        browser.findViewById(R.id.tv_tab_count).performClick();
        idle();
        browser.findViewById(R.id.iv_new_tab).performClick();
        idle();
        WebView hidden = tab(0).findViewById(R.id.webView);

        tab(1).findViewById(R.id.close_icon).performClick();
        idle();
        // The clean-data screen waits 3 s, then for the interstitial up to 20 s.
        ShadowLooper.idleMainLooper(23, TimeUnit.SECONDS);
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(BrowserAfterCleaningActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(browser.isFinishing());
        assertNull(CookieManager.getInstance().getCookie("https://example.test"));
        assertTrue(shadowOf(hidden).wasClearHistoryCalled());
        assertTrue(shadowOf(hidden).didClearCacheIncludeDiskFiles());
        assertEquals(0, TabRegistry.INSTANCE.getTabCount());

        BrowserAfterCleaningActivity after = Robolectric.buildActivity(BrowserAfterCleaningActivity.class, next).setup().get();
        after.findViewById(R.id.home_icon).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(after).getNextStartedActivity().getComponent().getClassName());
    }
}
