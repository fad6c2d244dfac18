/*
 * Runs a timed ad gate around the private browser screen. Each resume posts a delayed check on the
 * main looper. After 3000 ms, when RevenueCatPurchaseManager.isBillable is false, an interstitial
 * is requested whose primary action calls the activity's onAdFlowFinished, backed by a 20000 ms
 * timeout that also calls it; otherwise the flow finishes at once. Pause and view teardown cancel
 * both pending runnables, and teardown also drops the ad controller and clears the activity's
 * ad-fragment visibility flag.
 */
package app.midafen.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.ads.AdManager
import com.valsalor.netoptimizer.R
import com.valsalor.netoptimizer.activities.midafen.MidaFenActivity
import purchase.RevenueCatPurchaseManager

class MidaFenFragment : Fragment() {
    private val viewCache = mutableMapOf<Int, View>()

    private var handler: Handler? = null
    private var hideRunnable: Runnable? = null
    private var timeoutRunnable: Runnable? = null

    private var adController: AdManager? = null

    // After a short delay, show an ad to non-premium users (with a timeout), otherwise continue right away
    private fun startHideTimer() {
        // A new Handler is made on each resume, and onPause cancels through this same instance, so
        // the runnables posted here are the ones removed.
        handler = Handler(Looper.getMainLooper())
        hideRunnable = Runnable {
            if (!RevenueCatPurchaseManager.isBillable) {
                adController?.setPrimaryAction(Runnable {
                    (activity as? MidaFenActivity)?.onAdFlowFinished()
                })
                adController?.showInterstitialIfReady()

                // Fallback that ends the flow and clears isAdPending 20000 ms after the ad is
                // requested.
                timeoutRunnable = Runnable {
                    (activity as? MidaFenActivity)?.let {
                        it.onAdFlowFinished()
                        MidaFenActivity.isAdPending = false
                    }
                }
                handler?.postDelayed(timeoutRunnable!!, 20000)
            } else {
                (activity as? MidaFenActivity)?.let {
                    MidaFenActivity.isAdPending = false
                    it.onAdFlowFinished()
                }
            }
        }
        handler?.postDelayed(hideRunnable!!, 3000)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_private_browser, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts here, before the timer that onResume starts can fire.
        adController = AdManager(requireContext())
        adController?.loadInterstitialAd()
    }

    override fun onResume() {
        super.onResume()
        startHideTimer()
    }

    override fun onPause() {
        super.onPause()
        adController?.showInterstitialAd()
        // Removing both runnables stops the ad flow from running while paused; the next onResume
        // starts a fresh timer.
        hideRunnable?.let { handler?.removeCallbacks(it) }
        timeoutRunnable?.let { handler?.removeCallbacks(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adController?.showInterstitialAd()
        hideRunnable?.let { handler?.removeCallbacks(it) }
        timeoutRunnable?.let { handler?.removeCallbacks(it) }
        // onViewCreated and onResume recreate these for a new view.
        handler = null
        hideRunnable = null
        timeoutRunnable = null
        adController = null

        MidaFenActivity.Companion.setAdFragmentVisible(false)
        clearViewCache()
    }

    fun clearViewCache() {
        viewCache.clear()
    }
}
