package app.midafen.ui

import android.net.Uri
import android.util.Patterns
import androidx.lifecycle.ViewModel

/**
 * SearchViewModel
 * Kullanıcı girdisine göre URL algılama ve motor üzerinden
 * arama URL'si oluşturmak için kullanılır.
 */
class SearchViewModel : ViewModel() {

    /**
     * Bir string'in geçerli bir URL olup olmadığını kontrol eder.
     */
    private fun isValidUrl(url: String): Boolean {
        // The whole input must match, so text with spaces or extra words is treated as a search.
        return Patterns.WEB_URL.matcher(url).matches()
    }

    /**
     * Kullanıcıdan gelen metni URL olarak algılarsa şemayla birlikte döner.
     * Değilse Google arama URL'sine yönlendirir.
     */
    fun resolveInput(input: String): String {
        return when {
            isValidUrl(input) -> {
                if (!input.startsWith("http://") && !input.startsWith("https://"))
                    "https://$input"
                else input
            }
            else -> "https://www.google.com/search?q=${Uri.encode(input)}"
        }
    }
}
