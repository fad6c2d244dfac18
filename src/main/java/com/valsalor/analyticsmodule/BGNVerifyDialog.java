/*
 * Shows a verification dialog whose progress content is swapped for a result view once setResult
 * or setResultFromResId is called. setResult fills the icon and message, cross-fades the two views
 * over 300 ms and fades in a close button, then makes the dialog cancelable and dismisses it on
 * its own after a delay. Both setters return false when the fragment has no view or activity, and
 * setResult must run on the main thread.
 */
package com.valsalor.analyticsmodule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvano.core.BaseDialogFragment;

import app.support2.Logger;

public class BGNVerifyDialog extends BaseDialogFragment {
    @Override
    protected int getLayoutId(Context context) {
        return R.layout.verify_dialog;
    }

    /**
     * Sets the result of purchase and shows a message.
     *
     * @param messageId message to be shown.
     * @param isSuccess Determines whether operation succeeded or not. This affects the icon of
     *                  dialog.
     *
     * @return True if succeeded.
     */
    public boolean setResultFromResId(final int messageId, final boolean isSuccess) {
        // The activity is checked first because getString needs the fragment to be attached;
        // setResult then repeats the check along with the view.
        if (getActivity() == null) return false;
        return setResult(getString(messageId), isSuccess);
    }

    /**
     * Sets the result of purchase and shows a message.
     *
     * @param message   message to be shown.
     * @param isSuccess Determines whether operation succeeded or not. This affects the icon of
     *                  dialog.
     *
     * @return True if succeeded.
     */
    public boolean setResult(final String message, final boolean isSuccess) {
        // The views and Handlers below need the main looper; a Handler built without arguments
        // binds to the calling thread's looper, which this check makes the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("This function must be called from the UI thread.");
        }

        Logger.logInfo("BGNVerifyDialog",
                    String.format("Set result as %1$s, message: %2$s", isSuccess, message));

        if (!isAdded() || getView() == null || getActivity() == null) {
            return false;
        }

        // The content, result and close views are used without null checks, so the layout must
        // provide them; only the icon and message views are optional.
        final View contentView = getView().findViewById(R.id.verify_content);
        final View resultView = getView().findViewById(R.id.verify_result);
        final View closeButton = getView().findViewById(R.id.verify_close);
        ImageView iconView = getView().findViewById(R.id.verify_icon);
        TextView messageView = getView().findViewById(R.id.verify_message);


        if (iconView != null) {
            iconView.setImageResource(isSuccess ? R.drawable.verify_success : R.drawable.verify_failure);
        }

        if (messageView != null) {
            messageView.setText(message);
        }

        Animation outAnimation = new AlphaAnimation(1.0f, 0f);
        Animation inAnimation = new AlphaAnimation(0f, 1.0f);

        outAnimation.setDuration(300);
        inAnimation.setDuration(300);

        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // A GONE content view is made visible when the fade-out starts, so the fade can be
                // seen before the view is hidden at its end.
                if (contentView.getVisibility() == View.GONE) {
                    contentView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The result view only becomes visible when its fade-in starts.
                resultView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        contentView.startAnimation(outAnimation);
        resultView.startAnimation(inAnimation);

        ViewUtils.fadeIn(closeButton, 300);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // After the 300 ms fades, the dialog becomes cancelable and is dismissed 5 seconds later
        // on success or 7.5 seconds on failure, so about 5.3 or 7.8 seconds after this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setCancelable(true);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, isSuccess ? 5000 : 7500);
            }
        }, 300);

        return true;
    }
}
