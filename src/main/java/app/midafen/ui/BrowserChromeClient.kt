/*
 * Connects one tab's WebView to the browser screen: load progress drives the progress bar, and
 * received icons and titles are shown and written into the matching TabRegistry entry by tab id.
 * It also handles fullscreen video by attaching the player view to the activity's decor view after
 * saving the system UI flags and orientation, then restoring them when the view is hidden.
 * onShowCustomView and onHideCustomView share the customView, callback and saved fields, so a hide
 * is expected to follow a show.
 */
package app.midafen.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import app.browser.TabRegistry
import com.valsalor.netoptimizer.R
import com.valsalor.netoptimizer.activities.midafen.MidaFenActivity

class BrowserChromeClient(
    private val activity: MidaFenActivity,
    private val progressBar: ProgressBar,
    private val iconImageView: ImageView,
    private val tabId: Int,
) : WebChromeClient() {

    /**
     * Non-null only while a fullscreen view is attached; getDefaultVideoPoster and
     * onShowCustomView both branch on it.
     */
    private var customView: View? = null
    private var customViewCallback: CustomViewCallback? = null
    /**
     * Captured in onShowCustomView before fullscreen starts and written back in onHideCustomView.
     */
    private var savedOrientation: Int = 0
    private var savedUiVisibility: Int = 0

    override fun getDefaultVideoPoster(): Bitmap? {
        return when (customView) {
            null -> null
            else -> BitmapFactory.decodeResource(activity.resources, R.drawable.video_poster)
        }
    }

    override fun onHideCustomView() {
        val decorView = activity.window.decorView as FrameLayout
        decorView.removeView(customView)
        customView = null
        activity.window.decorView.systemUiVisibility = savedUiVisibility
        activity.requestedOrientation = savedOrientation
        // The callback is set only by onShowCustomView, so this relies on a show having happened
        // first.
        customViewCallback!!.onCustomViewHidden()
        customViewCallback = null
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        progressBar.setProgress(newProgress)
    }

    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
        super.onReceivedIcon(view, icon)
        iconImageView.setImageBitmap(icon)
        // Every registry entry with this client's tabId gets the icon, a null icon included.
        for (tab in TabRegistry.getTabs()) {
            if (tab.id == tabId) {
                tab.icon = icon
            }
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null title leaves the registry title unchanged.
        if (title != null) {
            for (tab in TabRegistry.getTabs()) {
                if (tab.id == tabId) {
                    tab.title = title
                }
            }
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second show request while one view is attached tears the current one down and does not
        // attach the new view.
        if (customView != null) {
            onHideCustomView()
            return
        }
        customView = view
        view?.layoutParams?.let {
            it.width = -1
        }
        customView?.layoutParams?.let {
            it.height = -1
        }
        // Saving before the changes below is what lets onHideCustomView restore the pre-fullscreen
        // state.
        savedUiVisibility = activity.window.decorView.systemUiVisibility
        savedOrientation = activity.requestedOrientation
        // Fullscreen video plays in landscape
        activity.requestedOrientation = 0
        customViewCallback = callback
        val decorView = activity.window.decorView as FrameLayout
        decorView.addView(customView, FrameLayout.LayoutParams(-1, -1))
        // Immersive fullscreen: hide navigation and status bars
        activity.window.decorView.systemUiVisibility = 3846
    }
}
