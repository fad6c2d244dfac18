/*
 * Runs a tabbed in-app browser whose tabs are SearchTabFragment instances stacked in one
 * container, with TabRegistry holding the tab list and currentTab pointing at the one on screen.
 * Creating, switching and closing a tab each build one fragment transaction that hides the old
 * tab's fragment and adds, shows or removes another, while setTabsVisible swaps the bottom bar for
 * the tab-switcher bar. onCreate sends the user back to MainActivity unless the privacy
 * preferences or a subscription allow the browser. Closing the browser puts a MidaFenFragment in
 * the tab's place, which later calls onAdFlowFinished to wipe tab and WebView state and open the
 * after-cleaning screen. Several companion flags are shared with ad and fragment code, and
 * onDestroy resets some of them.
 */
package com.valsalor.netoptimizer.activities.midafen

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.syvano.analytics.BgnAnalytics
import com.valsalor.netoptimizer.R
import com.valsalor.netoptimizer.activities.MainActivity
import com.valsalor.netoptimizer.activities.PremiumActivity
import app.browser.IdGenerator
import app.browser.NotificationHelper
import app.browser.ShortcutHelper
import app.browser.TabRegistry
import app.browser.WebViewStateStore
import com.valsalor.netoptimizer.activities.base.BaseActivity
import app.ads.AdManager
import app.midafen.ui.MidaFenFragment
import app.midafen.ui.SearchTabFragment
import app.midafen.ui.TabItem
import app.midafen.ui.TabsAdapter
import app.midafen.ui.TabsFragment
import v4.Prefs
import y4.AppContext
import purchase.RevenueCatPurchaseManager

class MidaFenActivity : BaseActivity() {

    /**
     * Passed to tabsAdapter.capturePreview when the current tab's preview is taken.
     */
    private val logTag = "MidaFenActivity"
    /**
     * Fragment tag of the tab switcher; a lookup by this tag decides whether the switcher must be
     * added or only shown again.
     */
    private val liveTabsTag = "liveTabsFragment"

    private var tabCountView: TextView? = null
    private var backButton: ImageView? = null
    private var forwardButton: ImageView? = null
    private var resetButton: ImageView? = null
    private var browserContainer: LinearLayoutCompat? = null
    private var tabsContainer: View? = null
    private var tabsBackButton: ImageView? = null
    private var newTabButton: ImageView? = null
    private var tabsButton: ImageView? = null

    private var tabsAdapter: TabsAdapter? = null
    /**
     * Stays 0 or 1: onBackPressed raises it on a first press and a 2 s timer sets it back to 0.
     */
    private var backPressCount = 0
    /**
     * Null until the first createNewTab, which is how addTab knows to replace the container
     * instead of hiding a previous tab.
     */
    private var currentTab: TabItem? = null
    /**
     * While true, onBackPressed skips the WebView's own back navigation.
     */
    private var tabsVisible: Boolean = false
    private var clearDataRequested: Boolean = false
    private var notificationManager: NotificationManager? = null

    private var premiumBanner: ConstraintLayout? = null
    private var premiumContainer: LinearLayoutCompat? = null
    private var adContainer: ViewGroup? = null
    private var adCloseButton: ImageView? = null

    private var adManager: AdManager? = null

    companion object {
        /**
         * Read in onPause; set false right before leaving for the premium screen or the shortcut
         * prompt, and set back to true in onResume and onDestroy, so each false covers one pause.
         */
        @JvmStatic
        var showNotificationOnPause = true

        // Set once the browser starts closing; back presses are ignored afterwards.
        @JvmStatic
        private var closing = false

        /**
         * onPause checks this only for users without an active subscription.
         */
        @JvmStatic
        var skipPause = false

        // Set by app.ads.AdManager when it shows an interstitial over the browser.
        @JvmField
        var interstitialShown = false

        /**
         * onBackPressed returns at once while the flag is true.
         */
        @JvmStatic
        fun setClosing(value: Boolean) {
            closing = value
        }

        // Cleared by MidaFenFragment once its interstitial flow has ended.
        @JvmStatic
        var isAdPending = false

        // Whether the clean-data fragment (MidaFenFragment) has a view; it reports false when its
        // view is destroyed.
        private var adFragmentVisible = false

        @JvmStatic
        fun setAdFragmentVisible(visible: Boolean) {
            adFragmentVisible = visible
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_browser)

        // This flag is cleared on every launch, including the case where the gate below sends the
        // user back.
        MainActivity.startupAdPending = false

        // The registry and the state store are reached through their types, so they are reset here
        // so that nothing carries over from an earlier browser instance.
        TabRegistry.resetTabs()
        WebViewStateStore.init()

        // The browser opens only when privacyCheck is set and either privacyNote is set or the
        // subscription is active. Both default to false, so with neither pref stored the user
        // always goes back; with privacyCheck true, privacyNote false and no subscription, the
        // user also goes back.
        if (!Prefs.getBoolean("privacyCheck", false) ||
            (!Prefs.getBoolean("privacyNote", false) && !RevenueCatPurchaseManager.isActive)
        ) {
            // CLEAR_TOP brings an existing MainActivity forward, and finish plus return skip all
            // view setup below, which leaves every view field null.
            val intent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(intent)
            finish()
            return
        }

        tabCountView = findViewById(R.id.tv_tab_count)
        backButton = findViewById(R.id.iv_back)
        forwardButton = findViewById(R.id.iv_forward)
        resetButton = findViewById(R.id.iv_reset)
        browserContainer = findViewById(R.id.ll_container)
        tabsContainer = findViewById(R.id.ll_tabs)
        tabsBackButton = tabsContainer?.findViewById(R.id.iv_tabs_back)
        newTabButton = tabsContainer?.findViewById(R.id.iv_new_tab)
        tabsButton = tabsContainer?.findViewById(R.id.iv_tabs)
        premiumBanner = findViewById(R.id.pre_iab_container)
        premiumContainer = findViewById(R.id.premium_ll_container)
        adContainer = findViewById(R.id.cl_ad_container)
        adCloseButton = findViewById(R.id.iv_close_ad)
        tabsAdapter = TabsAdapter()

        // The views must be bound first: createNewTab writes tabCountView, and with currentTab
        // still null it replaces the container's content with the first tab.
        setupAdManager()
        createNewTab()
        setupTabCountButton()
        setupTabsButton()
        setupResetButton()
        setupBackButton()
        setupForwardButton()
        scheduleShortcutPrompt()

        newTabButton?.setOnClickListener {
            createNewTab()
            hideTabs()
        }

        tabsBackButton?.setOnClickListener {
            hideTabs()
        }

        // The banner and the ad close button both lead to the premium screen and suppress the
        // close notification for the pause that follows; onResume turns it back on.
        premiumBanner?.setOnClickListener {
            openPremium()
            showNotificationOnPause = false
        }

        adCloseButton?.setOnClickListener {
            openPremium()
            showNotificationOnPause = false
        }

        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * The banner and the native ad are requested only when there is no active subscription; the
     * AdManager itself is always made, so onDestroy can call it.
     */
    private fun setupAdManager() {
        adManager = AdManager(this)
        if (!RevenueCatPurchaseManager.isActive) {
            adManager?.setBanner(AppContext.adKey(), adContainer)
            adManager?.loadNativeAd()
        }
    }

    private fun openPremium() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        currentTab?.let { transaction.hide(it.fragment) }
        val dataFragment = fragmentManager.findFragmentByTag("browser_clean_data_fragment")
        dataFragment?.let { transaction.remove(it) }
        // redirect_from names this entry point for the premium screen.
        startActivity(
            Intent(this, PremiumActivity::class.java)
                .putExtra("redirect_from", "remove_ads_card_in_private_browser")
        )
    }

    /**
     * Subscribers get the close notification whenever showNotificationOnPause is true; other users
     * also need skipPause false. For example, with skipPause true a non-subscriber's pause posts
     * nothing, while a subscriber's still does.
     */
    override fun onPause() {
        super.onPause()
        val helper = NotificationHelper(this)
        if (!RevenueCatPurchaseManager.isActive) {
            if (showNotificationOnPause && !skipPause) {
                helper.showCloseNotification()
            }
        } else {
            if (showNotificationOnPause) {
                helper.showCloseNotification()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribers lose both premium views; isBillable then hides the close button and banner
        // independently, so one user can match both checks.
        if (RevenueCatPurchaseManager.isActive) {
            premiumBanner?.visibility = View.GONE
            premiumContainer?.visibility = View.GONE
        }

        if (RevenueCatPurchaseManager.isBillable) {
            adCloseButton?.visibility = View.GONE
            premiumBanner?.visibility = View.GONE
        }

        if (!showNotificationOnPause) {
            showNotificationOnPause = true
        }

        // Notification 1111 is also cancelled in openAfterCleaning; handleIntent runs on every
        // resume, so the launch event is logged each time the browser returns to the foreground.
        notificationManager?.cancel(1111)
        handleIntent(intent)
    }

    /**
     * After 1 s, if the shortcut pref is not yet set, the shortcut is requested; the flag is
     * cleared first so that a pause during the request posts no close notification.
     */
    private fun scheduleShortcutPrompt() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (!Prefs.getBoolean("isBrowserShortcutAdded", false)) {
                showNotificationOnPause = false
                ShortcutHelper.createBrowserShortcut(this)
            }
        }, 1000)
    }

    private fun handleIntent(intent: Intent) {
        logLaunchSource(intent.getBooleanExtra("LAUNCH_FROM_IN_APP", false))
        // A true PRIVATE_BROWSER_CLEAR_DATA extra starts the close flow just as a second back
        // press does, but is logged as coming from the notification.
        clearDataRequested = intent.getBooleanExtra("PRIVATE_BROWSER_CLEAR_DATA", false)
        if (clearDataRequested) {
            closeBrowser(true)
        }
    }

    /**
     * "from" is in_app_tab when the extra was true and shortcut otherwise, including when the
     * extra is absent.
     */
    private fun logLaunchSource(fromInApp: Boolean) {
        BgnAnalytics.newEventForKey(this, "private_browser_view")
            .addParam("from", if (fromInApp) "in_app_tab" else "shortcut")
            .send()
    }

    /**
     * The id from IdGenerator is both the TabItem id and the fragment's tag in the container.
     */
    private fun createNewTab(): SearchTabFragment {
        val tabId = IdGenerator.next()
        val fragment = SearchTabFragment.newInstance(tabId)
        addTab(tabId, fragment)
        return fragment
    }

    /**
     * Every new tab gets the search_text title and a null third TabItem value. Later tabs hide the
     * previous fragment instead of removing it and pause its WebView, so switching back keeps its
     * page.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun addTab(id: Int, fragment: SearchTabFragment) {
        val tabTitle = getString(R.string.search_text)
        val tab = TabItem(id, tabTitle, null, fragment)
        TabRegistry.addTab(tab)
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_out_left, 0)

        if (currentTab == null) {
            transaction.replace(R.id.fg_container, fragment, id.toString())
        } else {
            currentTab?.fragment?.pauseWebView()
            transaction.hide(currentTab!!.fragment)
            transaction.add(R.id.fg_container, fragment, id.toString())
        }
        transaction.commit()
        currentTab = tab
        // commit is asynchronous, but the count comes from TabRegistry, which addTab has already
        // updated.
        tabCountView?.text = TabRegistry.getTabCount().toString()
    }

    private fun setupTabCountButton() {
        // The current tab's preview is captured before its fragment is hidden, so the switcher
        // shows its last state.
        tabCountView?.setOnClickListener {
            updateCurrentTabPreview()
            val fragmentManager = supportFragmentManager
            val tabsFragment = fragmentManager.findFragmentByTag(liveTabsTag) as? TabsFragment
            val transaction = fragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.anim.abc_grow_fade_in_from_bottom, 0)
            // The first opening adds the switcher over the hidden current tab; later openings
            // refresh its list and show it again.
            if (tabsFragment == null) {
                currentTab?.let { transaction.hide(it.fragment) }
                transaction.add(R.id.fg_container, TabsFragment(), liveTabsTag)
                val newlyAdded = fragmentManager.findFragmentByTag(liveTabsTag) as? TabsFragment
                newlyAdded?.updateTabs(TabRegistry.getTabs())
                transaction.commit()
            } else {
                tabsFragment.updateTabs(TabRegistry.getTabs())
                transaction.show(tabsFragment).commit()
            }
            setTabsVisible(true)
        }
    }

    private fun setupTabsButton() {
        tabsButton?.setOnClickListener {
            // Does nothing when the registry is empty; otherwise every tab fragment is removed in
            // one transaction and the registry emptied.
            if (TabRegistry.getTabCount() < 1) return@setOnClickListener

            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            for (tabItem in TabRegistry.getTabs()) {
                transaction.remove(tabItem.fragment)
            }
            transaction.commit()
            TabRegistry.destroyAll()
            tabCountView?.text = TabRegistry.getTabs().size.toString()
            val tabsFragment = fragmentManager.findFragmentByTag(liveTabsTag) as? TabsFragment
            tabsFragment?.updateTabs(TabRegistry.getTabs())

            // After 200 ms a fresh tab opens and the switcher closes, so the browser always has at
            // least one tab.
            Handler(Looper.getMainLooper()).postDelayed({
                createNewTab()
                hideTabs()
            }, 200)
        }
    }

    private fun updateCurrentTabPreview() {
        // requireView throws without a view, so the preview is captured only when the current
        // tab's view exists.
        if (TabRegistry.getTabs().size > 0 && currentTab != null && currentTab!!.fragment.view != null) {
            val currentId = currentTab!!.id
            val fragmentView = currentTab!!.fragment.requireView()
            tabsAdapter?.capturePreview(currentId, fragmentView, logTag)
        }
    }

    /**
     * The browser bar and the switcher bar are never visible together.
     */
    private fun setTabsVisible(visible: Boolean) {
        tabsVisible = visible
        if (visible) {
            browserContainer?.visibility = View.GONE
            tabsContainer?.visibility = View.VISIBLE
        } else {
            tabsContainer?.visibility = View.GONE
            browserContainer?.visibility = View.VISIBLE
        }
    }

    /**
     * position is an index into TabRegistry's list. If the closed tab is the current one and other
     * tabs remain, currentTab moves to the last tab in the registry; the entry itself is removed
     * through tabsAdapter.removeItem.
     */
    fun closeTab(position: Int) {
        if (TabRegistry.getTabCount() > 0) {
            val fragmentManager = supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.remove(TabRegistry.getTabs()[position].fragment)
            if (currentTab?.id == TabRegistry.getTabs()[position].id && TabRegistry.getTabCount() > 1) {
                tabsAdapter?.removeItem(position)
                currentTab = TabRegistry.getTabs().last()
            } else {
                tabsAdapter?.removeItem(position)
            }
            transaction.commit()
            tabCountView?.text = TabRegistry.getTabCount().toString()
            val tabsFragment = fragmentManager.findFragmentByTag(liveTabsTag) as? TabsFragment
            tabsFragment?.updateTabs(TabRegistry.getTabs())

            // Closing the only tab leaves a count of 0, so after 200 ms a new tab opens and the
            // switcher closes, just as with the close-all button.
            if (TabRegistry.getTabCount() == 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    createNewTab()
                    hideTabs()
                }, 200)
            }
        }
    }

    /**
     * The outgoing WebView is paused and the incoming one resumed before the show, so only the
     * visible tab keeps running; hideTabs then removes the switcher and shows the current tab
     * again.
     */
    fun switchTab(index: Int) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        currentTab?.let {
            it.fragment.pauseWebView()
            transaction.hide(it.fragment)
        }
        val targetFragment = TabRegistry.getTabs()[index].fragment
        targetFragment.resumeWebView()
        targetFragment.view?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left))
        transaction.show(targetFragment)
        currentTab = TabRegistry.getTabs()[index]
        hideTabs()
    }

    /**
     * Back and forward act only on the current tab, and only when its WebView has history in that
     * direction.
     */
    fun setupBackButton() {
        backButton?.setOnClickListener {
            currentTab?.let { tab ->
                if (tab.fragment.canGoBack()) {
                    tab.fragment.goBack()
                }
            }
        }
    }

    fun setupForwardButton() {
        forwardButton?.setOnClickListener {
            currentTab?.let { tab ->
                if (tab.fragment.canGoForward()) {
                    tab.fragment.goForward()
                }
            }
        }
    }

    private fun setupResetButton() {
        resetButton?.setOnClickListener {
            // resetToSearch gets the activity; the Home KDoc below calls the tab's start page
            // Home.
            currentTab?.let { tab ->
                tab.fragment.resetToSearch(this)
            }
        }
    }

    override fun onBackPressed() {
        // The order matters: an ongoing close swallows the press, then an open page goes back if
        // the switcher is hidden, and only then does the double-press exit apply.
        if (closing) return

        currentTab?.let { tab ->
            if (tab.fragment.canGoBack() && !tabsVisible) {
                tab.fragment.goBack()
                return
            }
        }

        // A second press within two seconds closes the browser.
        if (backPressCount == 1) {
            closeBrowser(false)
        } else {
            // For example, a press at 0 s shows the toast and sets the count to 1; without a
            // second press, the timer sets it back to 0 at 2 s.
            backPressCount++
            Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
            Handler(Looper.getMainLooper()).postDelayed({
                backPressCount = 0
            }, 2000)
        }
    }

    fun closeBrowser(fromNotification: Boolean) {
        // closing is set even when no tab exists, yet the teardown below needs currentTab to be
        // non-null.
        closing = true
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()

        // The keyboard is hidden and both bars and the tab and switcher fragments are removed, so
        // the clean-data fragment fills the container alone.
        currentTab?.let { tab ->
            tab.fragment.hideKeyboard()
            browserContainer?.visibility = View.GONE
            transaction.remove(tab.fragment)
            val tabsFragment = fragmentManager.findFragmentByTag(liveTabsTag) as? TabsFragment
            tabsFragment?.let {
                transaction.remove(it)
                tabsContainer?.visibility = View.GONE
            }

            // Any existing clean-data fragment is swapped for a fresh MidaFenFragment under
            // the same tag. This tag is also the one openPremium looks up.
            val cleanDataFragment = fragmentManager.findFragmentByTag("browser_clean_data_fragment")
            cleanDataFragment?.let {
                transaction.remove(it)
                transaction.add(R.id.fg_container, MidaFenFragment(), "browser_clean_data_fragment")
            } ?: transaction.add(R.id.fg_container, MidaFenFragment(), "browser_clean_data_fragment")

            // The close event records notification or in_app from the fromNotification argument.
            if (fromNotification) {
                BgnAnalytics.newEventForKey(this, "private_browser_close")
                    .addParam("from", "notification")
                    .send()
            } else {
                BgnAnalytics.newEventForKey(this, "private_browser_close")
                    .addParam("from", "in_app")
                    .send()
            }

            transaction.commit()
            val adKey = AppContext.adKey()
            // The ad is destroyed through ads.AdManager's static destroyAd with the same
            // AppContext.adKey() the banner got in setupAdManager; the ad and premium views are
            // then emptied or hidden.
            ads.AdManager.destroyAd(adKey)
            premiumBanner?.visibility = View.GONE
            adContainer?.removeAllViews()
            premiumContainer?.visibility = View.GONE
        }
    }

    private fun hideTabs() {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        val tabsFragment = fragmentManager.findFragmentByTag(liveTabsTag) as? TabsFragment
        // The switcher is removed and the current tab shown only when both exist; the bar swap
        // below runs either way.
        tabsFragment?.let {
            currentTab?.let { tab ->
                transaction.remove(it)
                transaction.show(tab.fragment)
            }
            transaction.commit()
        }
        setTabsVisible(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Companion fields outlive this instance, so three of them are reset here for the next
        // browser; isAdPending, interstitialShown and adFragmentVisible are left as they are.
        showNotificationOnPause = true
        skipPause = false
        closing = false
        adManager?.attachBannerListener()
        // The shared registry and the state store are emptied here as well as in onAdFlowFinished,
        // since the activity can be destroyed without the cleaning flow.
        TabRegistry.destroyAll()
        TabRegistry.release()
        WebViewStateStore.clear()
        adManager = null

        tabsAdapter = null
        tabCountView = null
        backButton = null
        forwardButton = null
        resetButton = null
        browserContainer = null
        tabsContainer = null
        tabsBackButton = null
        newTabButton = null
        tabsButton = null
        currentTab = null

        premiumBanner = null
        premiumContainer = null
        adContainer = null
        adCloseButton = null
        notificationManager = null
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A relaunch of the running browser, such as one with PRIVATE_BROWSER_CLEAR_DATA, is
        // handled at once with the new intent.
        intent?.let { handleIntent(it) }
    }

    fun setPremiumVisible(visible: Boolean) {
        // Both views are null when the onCreate gate finished early or after onDestroy, and then
        // nothing changes.
        if (premiumBanner == null || premiumContainer == null) return

        // For users without an active subscription, banner and container are shown one at a time,
        // and isBillable then forces the banner and close button off; subscribers' views are left
        // as onResume set them.
        if (!RevenueCatPurchaseManager.isActive) {
            if (visible) {
                premiumBanner?.visibility = View.VISIBLE
                premiumContainer?.visibility = View.GONE
            } else {
                premiumBanner?.visibility = View.GONE
                premiumContainer?.visibility = View.VISIBLE
            }

            if (RevenueCatPurchaseManager.isBillable) {
                premiumBanner?.visibility = View.GONE
                adCloseButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Cancels notification 1111, then starts the after-cleaning screen with CLEAR_TOP and NEW_TASK
     * and finishes this activity.
     */
    fun openAfterCleaning() {
        notificationManager?.cancel(1111)
        val intent = Intent(this, com.valsalor.netoptimizer.activities.midafen.BrowserAfterCleaningActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        finish()
    }

    /**
     * End of the clean-data screen, after its interstitial or at once for subscribers: the
     * browsing data is deleted and the after-cleaning screen opens. The ad action and the timeout
     * may both report; only the first one runs.
     */
    fun onAdFlowFinished() {
        // openAfterCleaning calls finish, so a second report finds isFinishing true and returns
        // here; that is how only the first report runs.
        if (isFinishing) return
        TabRegistry.destroyAll()
        TabRegistry.release()
        WebViewStateStore.clear()
        // The disk cache is shared by all WebViews; the tabs' own may already be destroyed.
        WebView(this).apply {
            clearCache(true)
            destroy()
        }
        // The browser is gone, so the pause that follows posts no close notification.
        showNotificationOnPause = false
        openAfterCleaning()
    }

    // The browser's bottom bar (back, forward, reset, tab count).
    fun hideToolbar() {
        browserContainer?.visibility = View.GONE
    }

    /**
     * The counterpart to hideToolbar: it shows the bottom bar again.
     */
    fun showToolbar() {
        browserContainer?.visibility = View.VISIBLE
    }

    /**
     * Home is a tab's start page, which carries its own native ad: the activity's ad banner shows
     * only while a page is open.
     */
    fun setHomeVisible(visible: Boolean) {
        // For example, visible true calls setPremiumVisible(false), which for a user without an
        // active subscription hides the banner and shows premiumContainer.
        setPremiumVisible(!visible)
    }
}
