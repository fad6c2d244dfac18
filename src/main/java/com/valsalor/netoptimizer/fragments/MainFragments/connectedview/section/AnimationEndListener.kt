/*
 * When the logo Lottie animation finishes, this passes the logo view to ViewHelper.setGone and the
 * pulse view to ViewHelper.show, then starts the pulse animation, so the two animations play in
 * sequence.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview.section

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.airbnb.lottie.LottieAnimationView
import app.support2.ViewHelper

class AnimationEndListener internal constructor(
    private val logoAnim: LottieAnimationView,
    private val pulseAnim: LottieAnimationView?
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        ViewHelper.setGone(logoAnim)
        ViewHelper.show(pulseAnim)
        pulseAnim!!.playAnimation()
    }
}
