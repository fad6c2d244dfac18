/*
 * Lets an AnimationData hand its built animator, with its view, to the owner.
 */
package ui.animation;

import android.animation.ValueAnimator;
import android.view.View;

interface AnimatorReadyCallback {
   void onAnimatorReady(View view, ValueAnimator animator);
}
