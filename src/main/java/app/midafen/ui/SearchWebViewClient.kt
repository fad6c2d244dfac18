package app.midafen.ui

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar

/**
 * SearchWebViewClient
 * WebView üzerinde yükleme işlemlerinin takibini sağlar.
 * URL değişikliği, yükleme başladı/sona erdi gibi olaylarda UI bileşenlerini günceller.
 */
class SearchWebViewClient(
    private val context: Context,
    private val searchView: EditText,
    private val progressBar: ProgressBar,
    private val reloadIcon: ImageView,
    private val stopIcon: ImageView
) : WebViewClient() {

    /**
     * URL yüklenmeye başladığında çağrılır.
     * Reload butonu gizlenir, progress bar ve stop butonu gösterilir.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        reloadIcon.visibility = View.GONE
        stopIcon.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        // A null url leaves the bar empty.
        searchView.setText("")
        searchView.setText(url)
    }

    /**
     * URL yüklendiğinde çağrılır.
     * Progress bar gizlenir, reload aktif edilir, stop çekilir.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Restores the idle state: the reload icon is shown and the stop icon is hidden.
        progressBar.visibility = View.GONE
        reloadIcon.visibility = View.VISIBLE
        stopIcon.visibility = View.GONE
    }

    /**
     * Bir kaynak yüklendiğinde çağrılır (şu anda boş bırakıldı).
     */
    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }

    /**
     * Sayfa ekranda görünür hale geldiğinde çağrılır (şu anda boş bırakıldı).
     */
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
    }

    /**
     * Bağlantıların WebView içinde açılması sağlanır.
     * (Harici browser veya activity açılmasını engeller.)
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Returning false lets this WebView load the URL itself, once, so no link is handed to
        // another app.
        return false
    }
}
