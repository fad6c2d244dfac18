package app.browser

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.valsalor.netoptimizer.R
import com.valsalor.netoptimizer.activities.midafen.MidaFenActivity
import v4.Prefs

/**
 * Home-screen shortcut that opens the private browser straight away.
 */
object ShortcutHelper {

    /**
     * Asks the launcher to pin the shortcut, once: the request is recorded in
     * "isBrowserShortcutAdded" whether or not the user accepts it.
     */
    fun createBrowserShortcut(context: Context) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return
        val intent = Intent(context, MidaFenActivity::class.java).setAction(Intent.ACTION_MAIN)
        val shortcut = ShortcutInfoCompat.Builder(context, "private_browser")
            .setShortLabel(context.getString(R.string.private_browser_shortcut_label))
            .setIcon(IconCompat.createWithResource(context, R.drawable.ic_globe))
            .setIntent(intent)
            .build()
        if (ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)) {
            Prefs.putBoolean("isBrowserShortcutAdded", true)
        }
    }
}
