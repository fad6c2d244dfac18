package app.browser

import android.webkit.CookieManager
import android.webkit.WebStorage
import app.midafen.ui.TabItem

/**
 * The open tabs of the private browser, in the order they were opened.
 */
object TabRegistry {
    private val tabs = mutableListOf<TabItem>()

    fun getTabs(): MutableList<TabItem> = tabs

    fun getTabCount(): Int = tabs.size

    fun addTab(tab: TabItem) {
        tabs.add(tab)
    }

    /**
     * Starts an empty list for a new browser session.
     */
    fun resetTabs() {
        tabs.clear()
    }

    /**
     * Clears every tab's WebView cache and history, then drops the tabs.
     */
    fun destroyAll() {
        for (tab in tabs) {
            tab.fragment.clearWebData()
        }
        tabs.clear()
    }

    /**
     * Ends the session: deletes the data all tabs share, cookies and web storage.
     */
    fun release() {
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
        WebStorage.getInstance().deleteAllData()
    }
}
