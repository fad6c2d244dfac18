/*
 * Hosts one browser tab. On view creation it finds its views, restores this tab's saved WebView
 * state from WebViewStateStore (or shows the shortcut screen when there is none), configures the
 * WebView and wires the search bar, URL bar, shortcuts and buttons. The search bar, the URL bar
 * and every shortcut all lead into loadSearchInput, which turns text into a URL through
 * SearchViewModel and loads it. The navigated flag is shared state: it is set when a page is
 * loaded or restored, it decides whether onPause saves the WebView state, and it decides whether
 * the activity shows its home view. The tab is identified by the integer argument set in
 * newInstance, and the shortcut, editor-action, VPN and close wiring happens only when the host
 * activity is a MidaFenActivity.
 */
package app.midafen.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import y4.AppContext
import app.ads.AdManager
import app.browser.TabRegistry
import app.browser.WebViewStateStore
import ads.AdManager as NativeAdCache
import com.valsalor.netoptimizer.R
import com.valsalor.netoptimizer.activities.midafen.MidaFenActivity
import purchase.RevenueCatPurchaseManager

/**
 * SearchTabFragment
 * Kullanıcının URL veya arama sorgusu girerek WebView üzerinden içerik gösterdiği tab ekranıdır.
 * Bu fragment’ta arama çubuğu, URL çubuğu, shortcut’lar ve WebView kontrolleri yer alır.
 */
class SearchTabFragment : Fragment() {

    /**
     * Nullable because it is assigned in onViewCreated and cleared in onDestroy; every use goes
     * through ?., so calls outside that window do nothing.
     */
    private var webView: WebView? = null
    private var urlBar: EditText? = null
    private var toolbarLayout: ConstraintLayout? = null
    private var shortcutsView: View? = null
    private var searchBar: EditText? = null
    private var closeButton: ImageView? = null
    private var reloadButton: ImageView? = null
    private var stopButton: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var clearButton: ImageView? = null
    private var vpnButton: ImageView? = null
    private var inputMethodManager: InputMethodManager? = null
    /**
     * True once a page has been loaded or restored in this tab; saveWebState and the home
     * visibility in onViewCreated depend on it, and resetToSearch and onDestroy set it back to
     * false.
     */
    private var navigated = false
    private var faviconView: ImageView? = null
    private var viewModel: SearchViewModel? = null
    /**
     * Set by the VPN button click and cleared again in onResume.
     */
    private var vpnLaunched = false
    /**
     * Emptied by clearViewCache when the fragment's view is destroyed.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    private var bannerContainer: ViewGroup? = null
    private var googleShortcut: LinearLayout? = null
    private var youtubeShortcut: LinearLayout? = null
    private var instagramShortcut: LinearLayout? = null
    private var xShortcut: LinearLayout? = null
    private var facebookShortcut: LinearLayout? = null
    private val logTag = "SearchTabFragment"

    companion object {
        /**
         * tabId reads the same "TAB_ID_ARG" key through requireArguments, so a fragment created
         * without this factory throws as soon as tabId is read.
         */
        fun newInstance(id: Int) = SearchTabFragment().apply {
            arguments = Bundle().apply {
                putInt("TAB_ID_ARG", id)
            }
        }
    }

    /**
     * WebView aktifse aktivite toolbar gizleniyor.
     */
    private fun hideActivityToolbar(activity: MidaFenActivity) {
        webView?.let { activity.hideToolbar() }
    }

    /**
     * WebView aktifse aktivite toolbar gösteriliyor.
     */
    private fun showActivityToolbar(activity: MidaFenActivity) {
        webView?.let { activity.showToolbar() }
    }

    /**
     * Reklam yüklemesi (AdManager) burada yapılır.
     */
    private fun loadAdBanner() {
        // The native ad is requested only while RevenueCatPurchaseManager.isActive is false; if it
        // becomes true later, onResume hides the banner container and removes the cached ad.
        if (!RevenueCatPurchaseManager.isActive) {
            val adManager = AdManager(requireContext())
            adManager.setNative(AppContext.get(), bannerContainer)
            adManager.showNativeAd()
        }
    }


    /**
     * Kullanıcının searchBar veya urlBar’daki input’u çözümlenerek webView’a yüklenir.
     */
    private fun loadSearchInput(input: String) {
        // With no view model (before onViewCreated or after onDestroy) nothing loads, but the URL
        // bar still loses focus. The loading UI is shown at once instead of waiting for the web
        // view client's page-start callback.
        viewModel?.let {
            val resolvedUrl = it.resolveInput(input)
            webView?.loadUrl(resolvedUrl)
            showLoadingState()
        }
        urlBar?.clearFocus()
    }

    /**
     * WebView veya aktivite butonunda yükleniyor durumu için arayüz güncellenir.
     */
    private fun showLoadingState() {
        // Same three visibility changes SearchWebViewClient makes when a page starts; its
        // page-finished callback reverses them.
        progressBar?.visibility = View.VISIBLE
        reloadButton?.visibility = View.GONE
        stopButton?.visibility = View.VISIBLE
    }

    /**
     * Reload ve Stop butonlarının tıklama eventleri tanımlanıyor.
     */
    private fun setupNavigationButtons() {
        // Reload shows the loading state immediately, so the buttons switch even before the client
        // reports the page start.
        reloadButton?.setOnClickListener { webView?.reload(); showLoadingState() }
        stopButton?.setOnClickListener { webView?.stopLoading() }
    }

    /**
     * searchBar’a IME_ACTION_SEARCH action’u ekleniyor.
     */
    private fun setupBarEditorAction(activity: MidaFenActivity) {
        searchBar?.setOnEditorActionListener { view, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    // An empty query loads nothing, but the listener still returns true, so the
                    // search action is consumed either way.
                    if (!(view as TextView).text.isNullOrEmpty()) {
                        navigated = true
                        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
                        searchBar?.clearFocus()
                        // The URL bar first shows the raw typed text; when the page starts,
                        // SearchWebViewClient replaces it with the loaded URL.
                        urlBar?.setText(view.text.toString())
                        loadSearchInput(view.text.toString())
                        shortcutsView?.visibility = View.GONE
                        toolbarLayout?.visibility = View.VISIBLE
                        activity.setHomeVisible(false)
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * urlBar’a IME_ACTION_SEARCH action’u ekleniyor.
     */
    private fun setupUrlEditorAction() {
        urlBar?.setOnEditorActionListener { view, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    // Unlike the search bar path, this does not set navigated or change the
                    // shortcut and toolbar visibility, so state saving relies on navigated already
                    // being true.
                    val text = (view as TextView).text.toString()
                    if (text.isNotEmpty()) {
                        loadSearchInput(text)
                        urlBar?.clearFocus()
                        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Shortcut ikonları (Google, Youtube, Instagram, X, Facebook) tıklama eventleri tanımlanıyor.
     */
    private fun setupShortcuts(view: View, activity: MidaFenActivity) {
        googleShortcut = view.findViewById(R.id.googleShortcut)
        youtubeShortcut = view.findViewById(R.id.youtubeShortcut)
        instagramShortcut = view.findViewById(R.id.instagramShortcut)
        xShortcut = view.findViewById(R.id.xShortcut)
        facebookShortcut = view.findViewById(R.id.facebookShortcut)

        googleShortcut?.setOnClickListener {
            navigated = true
            activity.setHomeVisible(false)
            loadSearchInput("www.google.com")
            urlBar?.setText("www.google.com")
            shortcutsView?.visibility = View.GONE
            toolbarLayout?.visibility = View.VISIBLE
        }
        youtubeShortcut?.setOnClickListener {
            navigated = true
            activity.setHomeVisible(false)
            loadSearchInput("www.youtube.com")
            urlBar?.setText("www.youtube.com")
            shortcutsView?.visibility = View.GONE
            toolbarLayout?.visibility = View.VISIBLE
        }

        instagramShortcut?.setOnClickListener {
            navigated = true
            activity.setHomeVisible(false)
            loadSearchInput("www.instagram.com")
            urlBar?.setText("www.instagram.com")
            shortcutsView?.visibility = View.GONE
            toolbarLayout?.visibility = View.VISIBLE
        }

        xShortcut?.setOnClickListener {
            navigated = true
            activity.setHomeVisible(false)
            loadSearchInput("www.x.com")
            urlBar?.setText("www.x.com")
            shortcutsView?.visibility = View.GONE
            toolbarLayout?.visibility = View.VISIBLE
        }

        facebookShortcut?.setOnClickListener {
            navigated = true
            activity.setHomeVisible(false)
            loadSearchInput("www.facebook.com")
            urlBar?.setText("www.facebook.com")
            shortcutsView?.visibility = View.GONE
            toolbarLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * WebView ayarları yapılır:
     * - JavaScript açılır
     * - DOM Storage vb.
     * - Görsel optimizasyonlar
     */
    private fun configureWebView() {
        // LOAD_CACHE_ELSE_NETWORK makes the WebView use cached resources when present, even
        // expired ones. With multiple-window support on, window-open requests go to the chrome
        // client instead of loading in this view.
        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false
            setSupportZoom(true)
            displayZoomControls = false
            cacheMode = android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK
            useWideViewPort = true
            builtInZoomControls = true
            setSupportMultipleWindows(true)
            loadWithOverviewMode = true
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // Without a URL bar or progress bar neither client is installed, though the settings above
        // are already applied.
        val urlBarRef = urlBar ?: return
        val progressBarRef = progressBar ?: return
        val reloadRef = reloadButton
        val stopRef = stopButton

        // If either the reload or the stop icon is missing, no web view client is set, but the
        // chrome client can still be.
        if (reloadRef != null && stopRef != null) {
            webView?.webViewClient = SearchWebViewClient(requireContext(), urlBarRef, progressBarRef, reloadRef, stopRef)
        }

        // The chrome client needs the host as a MidaFenActivity and an existing favicon view;
        // otherwise none is installed.
        if (activity is MidaFenActivity && faviconView != null) {
            webView?.webChromeClient = BrowserChromeClient(
                activity as MidaFenActivity,
                progressBarRef,
                faviconView!!,
                tabId
            )
        }
    }

    /**
     * VPN butonu varsa tıklama eventi tanımlanıyor (VPN uygulamasını başlatma, yoksa mağaza sayfasını açma).
     */
    private fun setupVpnButton(activity: MidaFenActivity) {
        // getPackageInfo throws NameNotFoundException when the app is not installed, which
        // switches to opening its store page; if no activity can handle that either, the error is
        // only logged.
        vpnButton?.setOnClickListener {
            val packageManager = activity.packageManager
            vpnLaunched = true

            try {
                packageManager.getPackageInfo("com.syvano.hypervpn", PackageManager.GET_ACTIVITIES)
                startActivity(packageManager.getLaunchIntentForPackage("com.syvano.hypervpn"))
            } catch (e: PackageManager.NameNotFoundException) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvano.hypervpn")))
                } catch (ex: ActivityNotFoundException) {
                    Log.e(logTag, ex.localizedMessage, ex)
                }
            }
        }
    }

    /**
     * TabState store’dan bu sekmenin WebView durumu geri yükleniyor.
     * Eğer kayıt varsa direkt WebView gösterilir. Yoksa shortcut ekranı gösterilir.
     */
    private fun restoreTabState() {
        // An empty Bundle, such as the one resetToSearch saves, takes the same branch as having no
        // saved state at all. This runs before configureWebView, so the restore happens before the
        // clients are attached.
        val savedState = WebViewStateStore.getTabState(tabId)

        if (savedState != null && !savedState.isEmpty) {
            navigated = true
            webView?.restoreState(savedState)
            toolbarLayout?.visibility = View.VISIBLE
            shortcutsView?.visibility = View.GONE
        } else {
            toolbarLayout?.visibility = View.GONE
            shortcutsView?.visibility = View.VISIBLE
        }
    }

    /**
     * TAB_ID_ARG değerini fragment argümanlarından geri döner.
     */
    private val tabId: Int
        get() = requireArguments().getInt("TAB_ID_ARG")

    /**
     * These delegate to the WebView; with no WebView the checks return false and the actions do
     * nothing.
     */
    fun canGoBack(): Boolean = webView?.canGoBack() == true
    fun goBack() { webView?.goBack() }
    fun canGoForward(): Boolean = webView?.canGoForward() == true
    fun goForward() { webView?.goForward() }
    fun pauseWebView() { webView?.onPause() }
    fun resumeWebView() { webView?.onResume() }

    /**
     * WebView cache ve history temizlenir. Tab başlığı “ara” yapılır ve shortcutlar gösterilir.
     */
    fun resetToSearch(activity: MidaFenActivity) {
        // Clearing the data and saving an empty Bundle for this tab overwrite any earlier saved
        // history, so a later restoreTabState shows the shortcut screen.
        clearWebData()
        navigated = false
        WebViewStateStore.saveTabState(Bundle(), tabId)
        activity.setHomeVisible(true)
        toolbarLayout?.visibility = View.GONE
        shortcutsView?.visibility = View.VISIBLE
        urlBar?.setText("")
        searchBar?.setText("")

        try {
            // Only the registry entry whose id equals this tab's id gets the search title and
            // globe icon; any exception here, for example from requireContext on a detached
            // fragment, is logged and the rest of the reset still stands.
            val tabViewModels: List<TabItem> = TabRegistry.getTabs()
            for (tabViewModel in tabViewModels) {
                if (tabViewModel.id == tabId) {
                    val value = activity.getString(R.string.search_text)
                    tabViewModel.title = value
                    tabViewModel.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_globe)?.toBitmap()
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, e.localizedMessage, e)
        }
    }

    fun clearWebData() {
        webView?.clearCache(true)
        webView?.clearHistory()
    }

    /**
     * WebView içeriği varsa Tab için state kaydedilir.
     */
    private fun saveWebState() {
        // A tab still on its shortcut screen leaves the stored state as it was, for example the
        // empty Bundle written by resetToSearch.
        if (navigated) {
            val bundle = Bundle()
            webView?.saveState(bundle)
            WebViewStateStore.saveTabState(bundle, tabId)
        }
    }
    fun hideKeyboard() {
        inputMethodManager?.hideSoftInputFromWindow(urlBar?.windowToken, 0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_browser_tab, container, false)
    }

    /**
     * The WebView is destroyed before its reference is dropped; afterwards every ?. call on these
     * fields does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        navigated = false
        webView?.destroy()
        viewModel = null
        webView = null
        urlBar = null
        searchBar = null
        clearButton = null
        closeButton = null
        vpnButton = null
        bannerContainer = null
        shortcutsView = null
        reloadButton = null
        stopButton = null
        progressBar = null
        inputMethodManager = null
        googleShortcut = null
        youtubeShortcut = null
        instagramShortcut = null
        xShortcut = null
        facebookShortcut = null
        toolbarLayout = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onPause() {
        super.onPause()
        // State is saved on every pause, so the store holds the tab's latest history whenever the
        // fragment stops being active.
        saveWebState()
        urlBar?.clearFocus()
        searchBar?.clearFocus()
        inputMethodManager?.hideSoftInputFromWindow(searchBar?.windowToken, 0)
    }

    override fun onResume() {
        super.onResume()
        if (vpnLaunched) vpnLaunched = false
        // Checked on every resume, so a purchase that becomes active while the fragment is paused
        // hides the banner when it returns.
        if (RevenueCatPurchaseManager.isActive) {
            bannerContainer?.visibility = View.GONE
            NativeAdCache.removeAd(AppContext.get())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        webView = view.findViewById(R.id.webView)
        urlBar = view.findViewById(R.id.urlBar)
        toolbarLayout = view.findViewById(R.id.toolbar_layout)
        shortcutsView = view.findViewById(R.id.shortcuts)
        // The search bar, clear icon and banner container are looked up inside the shortcuts view,
        // so they stay null if that view is missing.
        searchBar = shortcutsView?.findViewById(R.id.searchBar)
        clearButton = shortcutsView?.findViewById(R.id.clear_icon)
        closeButton = view.findViewById(R.id.close_icon)
        vpnButton = view.findViewById(R.id.vpn_button)
        reloadButton = view.findViewById(R.id.reload_icon)
        stopButton = view.findViewById(R.id.stop_icon)
        progressBar = view.findViewById(R.id.progress_bar)
        faviconView = view.findViewById(R.id.favicon)

        inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        viewModel = SearchViewModel()
        bannerContainer = shortcutsView?.findViewById(R.id.banner_container)

        // restoreTabState must run before the activity block below, because it sets navigated,
        // which decides the home visibility there.
        loadAdBanner()
        restoreTabState()
        configureWebView()
        setupUrlEditorAction()
        setupNavigationButtons()

        // Shortcuts, the search bar action, the VPN button and the close handlers are wired only
        // when the host is a MidaFenActivity; otherwise they stay inactive.
        if (activity is MidaFenActivity) {
            val act = activity as MidaFenActivity

            // Home is visible only when no page was restored.
            act.setHomeVisible(!navigated)
            setupShortcuts(view, act)
            setupBarEditorAction(act)
            hideActivityToolbar(act)
            showActivityToolbar(act)
            setupVpnButton(act)

            // The close and clear icons do the same thing: both ask the activity to close the
            // browser with false.
            closeButton?.setOnClickListener { act.closeBrowser(false) }
            clearButton?.setOnClickListener { act.closeBrowser(false) }
        }
    }

    /**
     * Public so the host can also empty the cache outside onDestroyView.
     */
    fun clearViewCache() {
        viewCache.clear()
    }
}
