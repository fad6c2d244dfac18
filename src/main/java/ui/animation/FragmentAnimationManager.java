/*
 * Binds an AnimatorManager to one fragment. The Builder collects entries keyed by their first
 * view, and the manager resets when that fragment's view is destroyed rather than waiting for the
 * activity.
 */
package ui.animation;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

public class FragmentAnimationManager extends AnimatorManager {
   public static Builder builder(Fragment fragment) {
      return new Builder(fragment);
   }

   public FragmentAnimationManager(
      Fragment fragment, Map<View, AnimationData> viewDataMap
   ) {
      super(fragment.requireActivity(), viewDataMap);
      FragmentActivity activity = fragment.requireActivity();
      // The false argument limits the callback to fragments held directly by this manager, not
      // nested children. On matching this fragment, the callback unregisters itself, zeroes
      // translations and clears all state.
      activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
         new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
               super.onFragmentViewDestroyed(fm, f);
               if (f == fragment) {
                  activity
                     .getSupportFragmentManager()
                     .unregisterFragmentLifecycleCallbacks(this);
                  resetTranslations();
                  reset();
               }
            }
         }, false
      );
   }

   public static class Builder {
      private final Map<View, AnimationData> animations = new HashMap<>();
      private final Fragment fragment;

      public Builder add(AnimationData data) {
         // Entries are keyed by first view, so adding a second entry for the same view replaces
         // the first.
         animations.remove(data.getFirstView());
         animations.put(data.getFirstView(), data);
         return this;
      }

      public AnimatorManager build() {
         // The builder's map is handed over directly, so the manager's reset clears it too.
         return new FragmentAnimationManager(fragment, animations);
      }

      private Builder(Fragment fragment) {
         this.fragment = fragment;
      }
   }
}
