/*
 * Reacts to a choice on a rating bar: it marks rating as done, records the value for analytics and
 * for the caller, sends ratings above 3 to the app's store page and lower ones to a feedback
 * email, then dismisses the dialog. bindRatingBar wires the listener and handleRatingResult does
 * the work. The result consumer learns whether the store path was taken and which rating was
 * chosen.
 */
package app.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.emoji2.text.EmojiCompat;

import com.syvano.analytics.BgnAnalytics;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.activities.MainActivity;

import app.support2.AppUtils;

import java.util.concurrent.atomic.AtomicReference;

import v4.Prefs;
import ui.Toasts;

public class RatingPrompt {
    /**
     * Handles the chosen rating once the user changes the rating bar.
     */
    public static void bindRatingBar(
            RatingBar ratingBar,
            Activity activity,
            AlertDialog dialog,
            BgnAnalytics.EventBuilder analyticsBuilder,
            AtomicReference<Float> ratingContainer,
            AppUtils.BiConsumer<Boolean, Float> resultConsumer
    )
    {
        // The fromUser flag is not checked, so a rating set from code also runs the handler.
        ratingBar.setOnRatingBarChangeListener((changedBar, rateNumbers, fromUser) ->
                handleRatingResult(activity, analyticsBuilder, ratingContainer, resultConsumer, dialog, changedBar, rateNumbers, fromUser));
    }

    private static void handleRatingResult(Activity activity, BgnAnalytics.EventBuilder analyticsBuilder, AtomicReference<Float> ratingContainer, AppUtils.BiConsumer<Boolean, Float> resultConsumer, AlertDialog dialog, RatingBar ratingBar, float rateNumbers, boolean fromUser)
    {
        // Only for MainActivity is the rate menu entry hidden and the completion flag written
        // here; the low-rating branch below writes the flag for any activity.
        if (activity instanceof MainActivity)
        {
            ((MainActivity) activity).getNavMenu().findItem(R.id.nav_rate).setVisible(false);
            Prefs.putBoolean(activity, "isRateCompleted", true);
        }

        if (analyticsBuilder != null)
        {
            // The analytics value is truncated to an int, so 4.5 is sent as 4, while the container
            // keeps the full float.
            analyticsBuilder.addParam("rate", (int) rateNumbers);
        }

        if (ratingContainer != null)
        {
            ratingContainer.set(rateNumbers);
        }

        // A rating of 3.5 counts as high here, while 3.0 goes to the feedback branch.
        if (rateNumbers > 3)
        {
            if (activity != null && !activity.isFinishing())
            {
                try
                {
                    // EmojiCompat is set up on demand. If processing the thanks text fails, the
                    // plain string is shown; any other failure only skips the toast.
                    if (!EmojiCompat.isConfigured())
                    {
                        EmojiCompat.init(activity.getApplication());
                    }

                    CharSequence message;
                    try
                    {
                        message = EmojiCompat.get().process(activity.getString(R.string.thx));
                    }
                    catch (Exception e1)
                    {
                        message = activity.getString(R.string.thx);
                    }
                    Toasts.makeText(activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                catch (Exception ignored)
                {
                }
            }

            try
            {
                // The market: scheme is tried first, and the web store URL is used when no app
                // handles it. The consumer gets true only after one of them starts; if both fail,
                // a failure toast is shown and the consumer is not called.
                activity.startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())
                        )
                );

                if (resultConsumer != null)
                {
                    resultConsumer.accept(true, rateNumbers);
                }
            }
            catch (ActivityNotFoundException anfe)
            {
                try
                {
                    activity.startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())
                            )
                    );

                    if (resultConsumer != null)
                    {
                        resultConsumer.accept(true, rateNumbers);
                    }
                }
                catch (Exception e)
                {
                    Toasts.makeText(activity.getApplicationContext(), activity.getString(R.string.rateFailed), Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            Prefs.putBoolean(activity, "isRateCompleted", true);

            if (activity != null && !activity.isFinishing())
            {
                FeedbackMailer.sendFeedbackEmail(activity);

                try
                {
                    Toasts.makeText(activity.getApplicationContext(), activity.getString(R.string.thxForFeedback), Toast.LENGTH_SHORT).show();
                }
                catch (Exception ignored)
                {
                }
            }

            // The consumer gets false here even when the activity is finishing and no email was
            // offered.
            if (resultConsumer != null)
            {
                resultConsumer.accept(false, rateNumbers);
            }
        }

        // Dismissal errors are ignored, so the dialog closes after either branch whenever
        // possible.
        if (dialog != null)
        {
            try
            {
                dialog.dismiss();
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
