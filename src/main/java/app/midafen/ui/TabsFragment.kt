package app.midafen.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valsalor.netoptimizer.R
import com.valsalor.netoptimizer.activities.midafen.MidaFenActivity

/**
 * The tab list: tapping a tab switches to it, its close button closes it.
 */
class TabsFragment : Fragment() {

    private val adapter = TabsAdapter(
        { position -> (activity as? MidaFenActivity)?.switchTab(position) },
        { position -> (activity as? MidaFenActivity)?.closeTab(position) }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_browser_tabs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = ViewCompat.requireViewById<RecyclerView>(view, R.id.rv_tabs)
        list.layoutManager = GridLayoutManager(requireContext(), 2)
        list.adapter = adapter
    }

    fun updateTabs(tabs: List<TabItem>) {
        adapter.updateTabs(tabs)
    }
}
