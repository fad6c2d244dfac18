/*
 * Linear layout that, each time it is attached to a window, turns its children at index 0 and 2
 * into fully underlined links, so those children must be TextViews. A tap opens the link through
 * an ACTION_VIEW intent and then records the named analytics event. If starting the activity
 * throws, a short toast is shown instead and no event is sent.
 */
package com.valsalor.netoptimizer.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.syvano.analytics.BgnAnalytics;

import ui.Toasts;

@Keep
public class ConsentPolicyView extends LinearLayout
{
    private static final String CONSENT_POLICY_LINK = "https://www.policy-host.example/consent-policy/";
    private static final String COLLECTED_LINK = "https://policies.google.com/technologies/partner-sites";

    public ConsentPolicyView(Context context)
    {
        super(context);
    }

    public ConsentPolicyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ConsentPolicyView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConsentPolicyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The whole string from the resource becomes one clickable span; LinkMovementMethod is set so
     * that taps reach the span.
     */
    private void setViewProperties(TextView view, int stringResId, String link, String eventName)
    {
        String viewText = getResources().getString(stringResId);
        int length = viewText.length();

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(viewText);

        stringBuilder.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View widget)
            {
                // Starting an activity from a context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                int flags = getContext() instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(flags);

                try
                {
                    getContext().startActivity(browserIntent);

                    // The event is sent only after startActivity returned, and is skipped for an
                    // empty or null name.
                    if (!TextUtils.isEmpty(eventName))
                        BgnAnalytics.newEventForKey(getContext(), eventName).send();
                }
                catch (Exception e)
                {
                    // Any exception, e.g. no app able to handle the intent, ends here; the toast
                    // uses the application context.
                    Toasts.makeText(getContext().getApplicationContext(), 2131886560, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                // Keeps the link in the view's own default text color rather than a link color,
                // with the underline as the visual cue.
                ds.setColor(view.getTextColors().getDefaultColor());
                ds.setUnderlineText(true);
            }
        }, 0, length, 33);

        view.setText(stringBuilder);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The child at index 1 is left untouched; the casts throw if either child is not a
        // TextView, and with fewer than three children getChildAt returns null.
        TextView whatPolicyText = (TextView) getChildAt(0);
        TextView howCollectedText = (TextView) getChildAt(2);

        setViewProperties(whatPolicyText, 2131886464, CONSENT_POLICY_LINK, "Home_consent_policy_text_click");
        setViewProperties(howCollectedText, 2131887128, COLLECTED_LINK, "Home_what_is_collected_text_click");
    }
}
