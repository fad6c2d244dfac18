package app.midafen.ui

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.drawToBitmap
import androidx.recyclerview.widget.RecyclerView
import app.browser.TabRegistry
import com.valsalor.netoptimizer.R

/**
 * Lists the open tabs (preview, favicon, title, close button). The list is the registry's own, so
 * removing an item here closes that tab in the registry.
 */
class TabsAdapter(
    private val onSelect: (Int) -> Unit = {},
    private val onClose: (Int) -> Unit = {}
) : RecyclerView.Adapter<TabsAdapter.TabHolder>() {

    private var tabs: List<TabItem> = TabRegistry.getTabs()

    class TabHolder(view: View) : RecyclerView.ViewHolder(view) {
        val preview: ImageView = ViewCompat.requireViewById(view, R.id.iv_tab_preview)
        val icon: ImageView = ViewCompat.requireViewById(view, R.id.iv_tab_icon)
        val title: TextView = ViewCompat.requireViewById(view, R.id.tv_tab_title)
        val close: ImageView = ViewCompat.requireViewById(view, R.id.iv_tab_close)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabHolder =
        TabHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_browser_tab, parent, false))

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        val tab = tabs[position]
        holder.preview.setImageBitmap(tab.preview)
        holder.icon.setImageBitmap(tab.icon)
        holder.title.text = tab.title
        // A holder being removed has no position any more; taps on it are ignored.
        holder.itemView.setOnClickListener {
            if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) onSelect(holder.bindingAdapterPosition)
        }
        holder.close.setOnClickListener {
            if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) onClose(holder.bindingAdapterPosition)
        }
    }

    override fun getItemCount(): Int = tabs.size

    @SuppressLint("NotifyDataSetChanged")
    fun updateTabs(newTabs: List<TabItem>) {
        tabs = newTabs
        notifyDataSetChanged()
    }

    /**
     * Draws the tab's view into its preview; a view not laid out yet cannot be drawn and keeps the
     * old preview.
     */
    fun capturePreview(tabId: Int, view: View, logTag: String) {
        try {
            val bitmap = view.drawToBitmap()
            TabRegistry.getTabs().firstOrNull { it.id == tabId }?.preview = bitmap
        } catch (e: IllegalStateException) {
            Log.e(logTag, e.localizedMessage, e)
        }
    }

    fun removeItem(position: Int) {
        TabRegistry.getTabs().removeAt(position)
        notifyItemRemoved(position)
    }
}
