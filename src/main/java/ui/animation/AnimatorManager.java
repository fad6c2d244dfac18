/*
 * Makes a set of AnimationData entries, one per view, play or reverse together, and reports one
 * start and one end for the whole group. Each entry hands over its animator through
 * onAnimatorReady. Play and reverse requests wait in a queue until every view has an animator, and
 * run immediately after that. The manager listens to every animator, counts running and finished
 * ones, flips each entry's direction when its animator ends, sets view visibility, and resets when
 * its activity is destroyed.
 */
package ui.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.Choreographer;
import android.view.View;

import app.splash.ActivityLifecycleListener;
import app.support2.AppUtils;
import app.support2.LimitedQueue;
import app.support2.MutableValue;
import app.support2.ViewHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class AnimatorManager implements Animator.AnimatorListener,
                                        AnimatorReadyCallback {
   /**
    * Reverse lookups from an animator to its view and to its entry, filled in onAnimatorReady and
    * read by the listener callbacks.
    */
   private final Map<Animator, View> viewByAnimator = new HashMap<>();
   private final Map<Animator, AnimationData> dataByAnimator = new HashMap<>();
   private final Map<View, AnimationData> viewDataMap;
   private final Queue<Runnable> pendingActions = new LimitedQueue<>(10);
   private final Choreographer choreographer = Choreographer.getInstance();
   private final String activityName;
   /**
    * Selects which group callbacks fire. playAll sets it true, so its group reports onReverseStart
    * and onReverseEnd; reverseAll sets it false, so its group reports onForwardStart and
    * onForwardEnd.
    */
   private boolean reversed = false;
   private AnimationCallbacks callbacks;
   private boolean isFlushing = false;
   /**
    * runningCount counts animators started and not yet ended; finishedCount counts entries done in
    * the current run, including skipped ones.
    */
   private int runningCount = 0;
   private int finishedCount = 0;

   public AnimatorManager(
      Activity activity, Map<View, AnimationData> viewDataMap
   ) {
      this.viewDataMap = viewDataMap;
      activityName = activity.getClass().getName();
      activity.getApplication().registerActivityLifecycleCallbacks(
         new ActivityLifecycleListener() {
            private static String activityClassName(Activity activity) {
               return activity.getClass().getName();
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
               // Matching is by class name, so destroying any instance of the same activity class
               // tears this manager down.
               if (mapOrDefault(activity, "", item -> activityClassName(item))
                     .equals(activityName)) {
                  if (activity.getApplication() != null) {
                     activity
                        .getApplication()
                        .unregisterActivityLifecycleCallbacks(this);
                  }
                  // Fragment managers reset from their own fragment callback instead.
                  if (!isFragmentController()) reset();
               }
            }
         }
      );
      for (AnimationData data : viewDataMap.values()) {
         data.setListener(this);
      }
   }

   /**
    * reverse true clears the entry's reversed flag so play calls start; false sets it so play
    * calls reverse. playAll passes true and reverseAll passes false.
    */
   private void startAnimator(ValueAnimator animator, boolean reverse) {
      if (reverse) {
         applyForward(animator);
      } else {
         applyReverse(animator);
      }
      attachListener(animator);
   }

   private void attachListener(ValueAnimator animator) {
      // Dropping earlier listeners first keeps this manager registered once, so each end is
      // counted once.
      animator.removeAllListeners();
      animator.addListener(this);
   }

   /**
    * Detaches this manager from the finished animator on a later frame. If removal throws, the
    * callback posts itself again and retries on the next frame.
    */
   private void checkAfterFrame(Animator finished) {
      choreographer.postFrameCallback(
         new Choreographer.FrameCallback() {
            private void removeSelfListener(Animator animator) {
               animator.removeListener(AnimatorManager.this);
            }

            @Override
            public void doFrame(long frameTimeNanos) {
               if (!tryRun(finished, this::removeSelfListener)) {
                  choreographer.postFrameCallback(this);
               }
            }
         }
      );
   }

   private void applyForward(ValueAnimator animator) {
      runIfPresent(dataByAnimator.get(animator), AnimatorManager::ensureForward);
   }

   private static void ensureForward(AnimationData data) {
      if (data.isReversed()) {
         data.toggleReversed();
      }
   }

   private void applyReverse(ValueAnimator animator) {
      runIfPresent(dataByAnimator.get(animator), AnimatorManager::ensureReverse);
   }

   private static void ensureReverse(AnimationData data) {
      if (!data.isReversed()) {
         data.toggleReversed();
      }
   }

   /**
    * Returns true when the action ran or the value was null, and false only when the action threw.
    */
   private <T> boolean tryRun(T value, Action<T> action) {
      try {
         if (value != null) {
            action.run(value);
            return true;
         }
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   private <T> void runIfPresent(T value, Action<T> action) {
      if (value != null) {
         action.run(value);
      }
   }

   private boolean isAnimationReversed(Animator animator) {
      return mapOrDefault(
         dataByAnimator.get(animator), false, AnimationData::isReversed
      );
   }

   private void toggleReversal(Animator animator) {
      if (animator instanceof ValueAnimator) {
         runIfPresent(dataByAnimator.get(animator), AnimationData::toggleReversed);
      }
   }

   private <T, U> U mapOrDefault(
      T value, U defaultValue, Mapper<T, U> mapper
   ) {
      return value != null ? mapper.map(value) : defaultValue;
   }

   /**
    * Skips while any animator runs. Entries that may not reverse count as finished at once, so the
    * group end still fires after the others end. If every entry is skipped, result becomes false:
    * with three entries all skipped, hiddenCount reaches 3, which equals the map size.
    */
   private void reverseAll(MutableValue<Boolean> result) {
      if (!isRunning()) {
         finishedCount = 0;
         reversed = false;
         int hiddenCount = 0;
         for (AnimationData data : viewDataMap.values()) {
            if (data.shouldPlay(false)) {
               if (data.hasAnimator()) {
                  startAnimator(data.requireAnimator(), false);
                  data.play();
               }
            } else {
               finishedCount++;
               hiddenCount++;
            }
         }
         if (hiddenCount == viewDataMap.size()) {
            result.setValue(false);
         }
      }
   }

   private void playAll() {
      if (!isRunning()) {
         finishedCount = 0;
         reversed = true;
         for (AnimationData data : viewDataMap.values()) {
            if (data.shouldPlay(true)) {
               // Recomputes the range from the current layout before playing forwards.
               data.setupListeners();
               if (data.hasAnimator()) {
                  startAnimator(data.requireAnimator(), true);
                  data.play();
               }
            } else {
               // Skipped entries count as finished up front. With four entries and one skipped,
               // finishedCount starts at 1, and the third end brings it to 4, which fires the
               // group end.
               finishedCount++;
            }
         }
      }
   }

   private void cancelAll() {
      for (AnimationData data : viewDataMap.values()) {
         if (data.getAnimator() != null) {
            data.getAnimator().cancel();
         }
      }
   }

   private void notifyGroupEnd() {
      if (callbacks != null) {
         if (reversed) {
            callbacks.onReverseEnd();
         } else {
            callbacks.onForwardEnd();
         }
      }
   }

   private void notifyGroupStart() {
      if (callbacks != null) {
         if (reversed) {
            callbacks.onReverseStart();
         } else {
            callbacks.onForwardStart();
         }
      }
   }

   private void runWhenReady(Runnable runnable) {
      // Before the first flush, actions are queued; after it, they run at once on the caller's
      // thread.
      if (isFlushing) {
         runnable.run();
      } else {
         pendingActions.offer(runnable);
      }
   }

   private void flushQueue() {
      isFlushing = true;
      AppUtils.drainQueueSafe(pendingActions, Runnable::run);
   }

   private boolean isFragmentController() {
      return this instanceof FragmentAnimationManager;
   }

   public void refresh() {
      if (!isRunning()) {
         for (AnimationData data : viewDataMap.values()) {
            data.setupListeners();
         }
      }
   }

   protected void resetTranslations() {
      for (Map.Entry<View, AnimationData> entry : viewDataMap.entrySet()) {
         View view = entry.getKey();
         AnimationData animationData = entry.getValue();
         if (animationData.isHorizontal()) {
            view.setTranslationX(0);
         } else {
            view.setTranslationY(0);
         }
      }
   }

   public void resetViews() {
      new Throwable();
      for (AnimationData data : viewDataMap.values()) {
         data.applyInitialTranslation();
      }
   }

   public void setCallbacks(AnimationCallbacks callbacks) {
      this.callbacks = callbacks;
   }

   public boolean tryReverse() {
      // Starts true, so a request that is still queued returns true. false comes back only when
      // reverseAll ran right away and skipped every entry.
      MutableValue<Boolean> result = new MutableValue<>(true);
      runWhenReady(() -> reverseAll(result));
      return result.getValue();
   }

   public void playNow() {
      runWhenReady(this::playAll);
   }

   @Override
   public void onAnimatorReady(View view, ValueAnimator animator) {
      AnimationData data = viewDataMap.get(view);
      viewByAnimator.remove(animator);
      viewByAnimator.put(animator, view);
      if (data != null) {
         dataByAnimator.remove(animator);
         dataByAnimator.put(animator, data);
      }
      // Flushes once there are as many mapped animators as views; after the flush, later calls do
      // nothing here.
      if (!isFlushing && viewDataMap.size() == viewByAnimator.size()) {
         flushQueue();
      }
   }

   public void reset() {
      // Listeners are removed before cancelling, because cancel reports the end of a running
      // animator, which would otherwise flip directions and change the counters.
      for (AnimationData data : viewDataMap.values()) {
         if (data.hasAnimator()) {
            data.requireAnimator().removeAllListeners();
         }
      }
      cancelAll();
      resetViews();
      viewByAnimator.clear();
      // This clears the map passed to the constructor, which the caller shares.
      viewDataMap.clear();
      dataByAnimator.clear();
      isFlushing = false;
   }

   @Override
   public void onAnimationRepeat(Animator animation) {
   }

   @Override
   public void onAnimationStart(Animator animation) {
      AnimationData data = dataByAnimator.get(animation);
      // The view becomes visible when its animator starts, unless the entry's end condition
      // refuses.
      if (data != null && data.isEndAllowed()) {
         ViewHelper.setVisibilityIfChanged(viewByAnimator.get(animation), View.VISIBLE);
      }
      // Only the first animator to start in a run fires the group start.
      if (++runningCount == 1) {
         notifyGroupStart();
      }
   }

   @Override
   public void onAnimationEnd(Animator animation) {
      // Flips the entry's direction so the next play runs the other way. If the flag is now set,
      // the entry has just finished a forward run and gets its end visibility.
      toggleReversal(animation);
      if (isAnimationReversed(animation)) {
         AnimationData data = dataByAnimator.get(animation);
         if (data != null && data.isEndAllowed()) {
            ViewHelper.setVisibilityIfChanged(
               viewByAnimator.get(animation), data.getTranslationDelta()
            );
         }
      }
      checkAfterFrame(animation);
      --runningCount;
      // The group end fires once ended plus skipped entries reach the number of entries; then the
      // count restarts.
      if (++finishedCount == viewDataMap.size()) {
         notifyGroupEnd();
         finishedCount = 0;
      }
   }

   @Override
   public void onAnimationCancel(Animator animation) {
   }

   public boolean isRunning() {
      return runningCount > 0;
   }

   public boolean hasReversed() {
      for (AnimationData data : viewDataMap.values()) {
         if (data.isReversed()) return true;
      }
      return false;
   }

   private interface Action<T> {
      void run(T value);
   }

   private interface Mapper<T, U> {
      U map(T value);
   }
}
