/*
 * Opens a chooser for sending a feedback email, whose single recipient depends on whether the
 * purchase manager reports itself active.
 */
package app.support;

import android.content.Context;
import android.content.Intent;

import com.valsalor.netoptimizer.R;

import purchase.RevenueCatPurchaseManager;

public class FeedbackMailer {

    public static void sendFeedbackEmail(Context context) {
        // The message/rfc822 type is the usual way to offer only email apps in the chooser; the
        // subject comes from a string resource.
        context.startActivity(
                Intent.createChooser(
                        new Intent()
                                .setAction(Intent.ACTION_SEND)
                                .setType("message/rfc822")
                                .putExtra(Intent.EXTRA_EMAIL, new String[]{
                                        RevenueCatPurchaseManager.INSTANCE.isActive() ? "premium@mail.example" : "feedback@mail.example"
                                })
                                .putExtra(Intent.EXTRA_SUBJECT, context.getString(2131886574))
                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        context.getString(R.string.SendMail)
                )
        );
    }
}
