package ui.animation;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * How an AnimationData moves its view: out past one edge of the second view. The range runs from
 * the resting translation (0) to the translation where the view has left through that edge.
 */
public enum AnimationType {
   MOVE_TOP(false, false),
   MOVE_BOTTOM(false, true),
   MOVE_LEFT(true, false),
   MOVE_RIGHT(true, true);

   private final boolean horizontal;
   private final boolean towardsEnd;

   AnimationType(boolean horizontal, boolean towardsEnd) {
      this.horizontal = horizontal;
      this.towardsEnd = towardsEnd;
   }

   public float currentValue(View view) {
      return horizontal ? view.getTranslationX() : view.getTranslationY();
   }

   public void applyValue(View view, float value) {
      if (horizontal) {
         view.setTranslationX(value);
      } else {
         view.setTranslationY(value);
      }
   }

   /**
    * Every move starts from rest, so the range is never given from its far end.
    */
   public boolean isInverted() {
      return false;
   }

   /**
    * The edges of both views are compared, so both must be laid out.
    */
   public boolean requiresBothViews() {
      return true;
   }

   public float[] computeRange(View view, View target) {
      int[] viewPos = new int[2];
      int[] targetPos = new int[2];
      view.getLocationInWindow(viewPos);
      target.getLocationInWindow(targetPos);
      int axis = horizontal ? 0 : 1;
      // Measured from the resting place, whatever translation the view has now.
      float start = viewPos[axis] - currentValue(view);
      float size = horizontal ? view.getWidth() : view.getHeight();
      float targetSize = horizontal ? target.getWidth() : target.getHeight();
      float end = towardsEnd ? targetPos[axis] + targetSize - start : targetPos[axis] - (start + size);
      return new float[]{0f, end};
   }

   public ValueAnimator createAnimator(View view, float[] values) {
      ValueAnimator animator = ValueAnimator.ofFloat(values);
      animator.setDuration(view.getResources().getInteger(android.R.integer.config_mediumAnimTime));
      animator.addUpdateListener(animation -> applyValue(view, (float) animation.getAnimatedValue()));
      return animator;
   }

   /**
    * A view that has moved out (forward play ends reversed) stays invisible; one that came back is
    * visible.
    */
   public int endVisibility(boolean movedOut) {
      return movedOut ? View.INVISIBLE : View.VISIBLE;
   }
}
