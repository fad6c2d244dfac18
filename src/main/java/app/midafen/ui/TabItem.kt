package app.midafen.ui

import android.graphics.Bitmap

/**
 * One open browser tab: its id (also the fragment tag), the page title and favicon shown in the tab
 * list, the fragment holding its WebView, and the last captured preview of that fragment.
 */
class TabItem(
    val id: Int,
    var title: String,
    var icon: Bitmap?,
    val fragment: SearchTabFragment
) {
    var preview: Bitmap? = null
}
