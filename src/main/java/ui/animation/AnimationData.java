/*
 * Ties one view to the ValueAnimator that moves it, using a range that AnimationType computes from
 * the first and second views. Building the animator waits until the needed views are laid out.
 * Then ancestor clipping is turned off, the animator is created, and the owner is told through
 * AnimatorReadyCallback. The reversed flag chooses whether play runs forwards or backwards, and
 * optional conditions gate starting and the final visibility change. Equality and hashing use the
 * first view alone.
 */
package ui.animation;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import app.support2.AppUtils;
import app.support2.ValueCallable;
import app.support2.ViewHelper;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnimationData {
   /**
    * Start and end of the last computed range; isPastThreshold reads it to see where the view
    * sits.
    */
   private final float[] fromValues = new float[2];
   private final float[] toValues = new float[2];
   private final View firstView;
   private final View secondView;
   private final AnimationType animationType;
   private ValueAnimator animator;
   private AnimatorReadyCallback listener;
   /**
    * Both conditions are optional; null means always allowed.
    */
   private final ValueCallable<Boolean> startCondition;
   private final ValueCallable<Boolean> endCondition;
   /**
    * Flipped only by toggleReversed, and only once an animator exists.
    */
   private boolean reversed = false;
   private boolean ready = false;

   public AnimationData(View firstView, View secondView, AnimationType animationType) {
      this.firstView = firstView;
      this.secondView = secondView;
      this.animationType = animationType;
      this.startCondition = null;
      this.endCondition = null;
      setupListeners();
   }

   public AnimationData(
      View firstView, View secondView, AnimationType animationType,
      ValueCallable<Boolean> startCondition, ValueCallable<Boolean> endCondition
   ) {
      this.firstView = firstView;
      this.secondView = secondView;
      this.animationType = animationType;
      this.startCondition = startCondition;
      this.endCondition = endCondition;
      setupListeners();
   }

   private boolean allTrue(AtomicBoolean ...atomics) {
      // Use a for loop to iterate through the array of atomic booleans
      for (AtomicBoolean atomic : atomics) {
         // Check if each atomic boolean is false, and if so return false
         if (!atomic.get()) {
            return false;
         }
      }
      // If all atomic booleans are true, return true
      return true;
   }

   /**
    * Maps the view's current value onto the stored range, with 0 at the start and 1 at the end.
    * For a non-inverted type moving from 0 to 200, a value of 10 gives 0.05, so forward play is
    * allowed and reverse play, which needs more than 0.9, is not. Inverted types swap the two
    * tests.
    */
   private boolean isPastThreshold(boolean forward) {
      float value = animationType.currentValue(firstView);
      double lerpValue = AppUtils.inverseLerp(fromValues[0], fromValues[1], value);
      if (!animationType.isInverted()) {
         if (forward) {
            return lerpValue < 0.1;
         }
         return lerpValue > 0.9;
      } else {
         if (!forward) {
            return lerpValue < 0.1;
         }
         return lerpValue > 0.9;
      }
   }

   /**
    * A view counts as measured when it is not gone and has a positive width or height.
    */
   private boolean hasSize(View view) {
      return !ViewHelper.isGone(view) && (view.getWidth() > 0 || view.getHeight() > 0);
   }

   /**
    * The stored range is refreshed on every call, so a later layout can move the end points.
    */
   private void startAnimation() {
      float[] values = animationType.computeRange(firstView, secondView);
      fromValues[0] = values[0];
      fromValues[1] = values[1];

      toValues[0] = values[1];
      toValues[1] = values[0];

      ValueAnimator newAnimator = animationType.createAnimator(firstView, values);
      // An existing animator keeps its identity and listeners and only takes the new property
      // values, so the owner's maps keyed by animator stay valid. Only the first animator goes
      // through setAnimator and notifies the listener.
      if (animator != null) {
         animator.setValues(newAnimator.getValues());
      } else {
         setAnimator(newAnimator);
      }
   }

   private void clipAndStart() {
      disableClipping();
      startAnimation();
   }

   private void disableClipping() {
      // Only types that use both views clear clipping, on every ancestor up to the root, so the
      // moving view can draw outside its parents' bounds and padding.
      if (animationType.requiresBothViews()) {
         View parent = firstView;
         while (parent.getParent() instanceof View) {
            parent = (View) parent.getParent();
            if (parent == null) {
               break;
            }
            if (parent instanceof ViewGroup) {
               ViewGroup parentViewGroup = (ViewGroup) parent;
               if (parentViewGroup.getClipChildren()) {
                  parentViewGroup.setClipChildren(false);
               }
               if (parentViewGroup.getClipToPadding()) {
                  parentViewGroup.setClipToPadding(false);
               }
            }
         }
      }
   }

   public ValueAnimator getAnimator() {
      return animator;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof AnimationData that)) return false;
      return (this.firstView != null ? this.firstView.equals(that.firstView) : that.firstView == null);
   }

   public int getTranslationDelta() {
      return animationType.endVisibility(isReversed());
   }

   public View getFirstView() {
      return firstView;
   }

   @Override
   public int hashCode() {
      return firstView != null ? firstView.hashCode() : 0;
   }

   public boolean hasAnimator() {
      return animator != null;
   }

   public boolean isReversed() {
      return reversed;
   }

   public boolean isHorizontal() {
      return animationType == AnimationType.MOVE_LEFT || animationType == AnimationType.MOVE_RIGHT;
   }

   public boolean shouldPlay(boolean forward) {
      return isPastThreshold(forward) && (startCondition == null || startCondition.call());
   }

   /**
    * Starts at once if the views it needs are already measured; otherwise it waits for layout.
    * Nothing happens when the first view is gone. Running this again recomputes the range on the
    * existing animator.
    */
   void setupListeners() {
      if (animationType.requiresBothViews()) {
         if (hasSize(firstView) && hasSize(secondView)) {
            clipAndStart();
         } else if (!ViewHelper.isGone(firstView)) {
            // The two flags are shared by both layout listeners, so whichever listener fires last
            // sees both flags true and starts. A view that is already measured starts with its
            // flag set and gets no listener.
            AtomicBoolean firstViewReady = new AtomicBoolean(hasSize(firstView));
            AtomicBoolean secondViewReady = new AtomicBoolean(hasSize(secondView));
            if (!firstViewReady.get()) {
               firstView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                  public void onGlobalLayout() {
                     // Each listener unregisters itself after its first layout pass, so it runs
                     // once; removal is only attempted on a live observer.
                     if (firstView.getViewTreeObserver().isAlive()) {
                        firstView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                     }
                     firstViewReady.set(true);
                     if (allTrue(secondViewReady, firstViewReady)) {
                        clipAndStart();
                     }
                  }
               });
            }
            if (!secondViewReady.get()) {
               secondView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                  public void onGlobalLayout() {
                     if (secondView.getViewTreeObserver().isAlive()) {
                        secondView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                     }
                     secondViewReady.set(true);
                     if (allTrue(secondViewReady, firstViewReady)) {
                        clipAndStart();
                     }
                  }
               });
            }
         }
      } else {
         // Types that use one view wait only for the second view's size before starting.
         if (hasSize(secondView)) {
            clipAndStart();
         } else if (!ViewHelper.isGone(firstView)) {
            secondView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
                  if (secondView.getViewTreeObserver().isAlive()) {
                     secondView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  }
                  clipAndStart();
               }
            });
         }
      }
   }

   /**
    * Throws NullPointerException when no animator has been built yet.
    */
   public ValueAnimator requireAnimator() {
      return Objects.requireNonNull(animator);
   }

   public void applyInitialTranslation() {
      // Recomputes the range and puts the view back at its start value without touching the
      // animator.
      float[] values = animationType.computeRange(firstView, secondView);
      animationType.applyValue(firstView, values[0]);
   }

   @Override
   public String toString() {
      String viewId = "";
      // Only a view with an id has a resource entry name to look up.
      if (firstView.getId() != View.NO_ID) {
         viewId = firstView.getResources().getResourceEntryName(firstView.getId());
      }
      return "AnimationData{" + "animationType=" + animationType + ", isReversed=" + reversed + ", viewId=" + viewId + "}";
   }

   public void toggleReversed() {
      // With no animator there is nothing to flip, so the call is ignored.
      if (animator != null) {
         reversed = !reversed;
      }
   }

   public void setAnimator(ValueAnimator animator) {
      this.animator = animator;
      if (animator != null && listener != null) {
         listener.onAnimatorReady(firstView, animator);
      }
   }

   public void setListener(AnimatorReadyCallback listener) {
      // A listener that arrives after the animator is built is called at once and not stored, so
      // it hears of this animator once. Otherwise it is stored for setAnimator, and null clears
      // it.
      if (!hasAnimator() || listener == null) this.listener = listener;
      else listener.onAnimatorReady(firstView, animator);
   }

   public boolean isEndAllowed() {
      return endCondition == null || endCondition.call();
   }

   public void play() {
      if (animator != null) {
         // The reversed flag decides between start and reverse; nothing plays before an animator
         // exists.
         if (!reversed) animator.start();
         else animator.reverse();
      }
   }
}
