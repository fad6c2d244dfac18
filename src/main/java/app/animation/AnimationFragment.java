/*
 * Shows one Lottie animation with a caption as a pager page, and starts the animation once the
 * page is both resumed and visible to the user. The chained setters store the animation resource
 * and text before the fragment is attached. These values are written to the saved-state bundle and
 * read back in onViewCreated before the views are filled. Playback can start from two places:
 * onResume plays it the first time if the visibility hint is already set, and setUserVisibleHint
 * plays it whenever the page becomes visible while resumed.
 */
package app.animation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.syvano.purchases.R;

public class AnimationFragment extends Fragment {
    private static final String ARG_ANIMATION_RES = "com.example.analytics.ANIM_RES";
    private static final String ARG_TEXT = "com.example.analytics.TEXT_STRING";

    private int animationRes;
    private String text;
    private int textRes;
    /**
     * True until onResume has played the animation once; after that, only visibility changes start
     * playback.
     */
    private boolean pendingAutoPlay = true;

    private void playAnimation() {
        // Before the view is inflated, or after it is destroyed, there is nothing to play, so the
        // call does nothing.
        if (getView() == null) return;

        LottieAnimationView animationView = getView().findViewById(R.id.animation_view);

        // Skipping an animation that is already running avoids restarting it when both onResume
        // and setUserVisibleHint fire for the same page.
        if (animationView != null && !animationView.isAnimating())
            animationView.playAnimation();
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Only a recreated fragment gets a bundle. Its values overwrite whatever the setters
            // stored, with 0 and an empty string as defaults for absent keys.
            animationRes = savedInstanceState.getInt(ARG_ANIMATION_RES, 0);
            text = savedInstanceState.getString(ARG_TEXT, "");
        }
    }

    public AnimationFragment setAnimationRes(Integer animationRes) {
        this.animationRes = animationRes;
        return this;
    }

    public AnimationFragment setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_animation, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pendingAutoPlay && getUserVisibleHint()) {
            playAnimation();
            pendingAutoPlay = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_ANIMATION_RES, animationRes);
        outState.putString(ARG_TEXT, text);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        restoreState(savedInstanceState);
        LottieAnimationView animationView = view.findViewById(R.id.animation_view);
        TextView textView = view.findViewById(R.id.animation_text);
        // The string resource is consulted only when no literal text was supplied.
        if (TextUtils.isEmpty(text) && textRes != 0)
            text = view.getContext().getString(textRes);

        animationView.setAnimation(animationRes);
        textView.setText(text);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) playAnimation();
    }
}
