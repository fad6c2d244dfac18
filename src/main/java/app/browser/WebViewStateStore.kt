package app.browser

import android.os.Bundle

/**
 * WebView state (history, scroll) of each tab, kept by tab id while the browser is open.
 */
object WebViewStateStore {
    private var states: MutableMap<Int, Bundle>? = null

    fun init() {
        states = mutableMapOf()
    }

    fun getTabState(tabId: Int): Bundle? = states?.get(tabId)

    /**
     * Ignored before init and after clear, so nothing is kept once the browser has closed.
     */
    fun saveTabState(state: Bundle, tabId: Int) {
        states?.put(tabId, state)
    }

    fun clear() {
        states?.clear()
        states = null
    }
}
