/*
 * Custom dialog root that binds a builder's configuration into its child views and routes clicks
 * back to the caller. setTo copies texts, listeners and flags from an
 * AlertDialogs.AlertDialogBuilder, and setAlertDialog links the AlertDialog. Both must happen
 * before the view is attached, because onAttachedToWindow reads them once to fill the title,
 * message and buttons and to wire the close icon. While attached, the view also listens for the
 * local dismiss broadcast; on detach it dismisses a dialog that is still showing and drops its
 * click listeners.
 */
package com.valsalor.netoptimizer.utils.alertdialog;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsalor.netoptimizer.R;
import com.google.android.material.button.MaterialButton;

@Keep
public class YesNoLayoutView extends FrameLayout {

    /**
     * Local broadcast action sent by AlertDialogs.dismissDialogs; every attached instance
     * dismisses its dialog when it arrives.
     */
    public static final String DIALOG_DISMISS_ACTION = "com.valsalor.netoptimizer_DIALOG_DISMISS";

    private CharSequence positiveText;
    private CharSequence negativeText;

    private DialogInterface.OnClickListener negativeButtonListener;
    private DialogInterface.OnClickListener positiveButtonListener;
    private DialogInterface.OnClickListener onCloseListener;
    private DialogInterface.OnDismissListener onDismissListener;
    private DialogInterface.OnCancelListener onCancelListener;

    private CharSequence title;
    private CharSequence message;

    /**
     * False until setTo copies the builder's values, whose defaults are true.
     */
    private boolean autoDismissEnabledForPositiveButton = false;
    private boolean autoDismissEnabledForNegativeButton = false;
    private boolean titleHidden = false;
    private boolean closeButtonShown = false;

    private TextView titleTextView;
    private TextView messageTextView;
    private ImageView closeImageView;
    private MaterialButton positiveButton;
    private MaterialButton negativeButton;

    private AlertDialog alertDialog;

    public YesNoLayoutView(Context context) {
        super(context);
        // Instance-state saving is off, so the view keeps nothing across recreation and relies on
        // setTo for its content.
        setSaveEnabled(false);
    }

    public YesNoLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(false);
    }

    public YesNoLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSaveEnabled(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public YesNoLayoutView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setSaveEnabled(false);
    }

    /**
     * Does nothing without a linked dialog. The dismiss listener is called here right after
     * dismiss(), so dismissals by button, close icon or broadcast all report to it, while
     * onDetachedFromWindow dismisses without calling it.
     */
    private void performDismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            if (onDismissListener != null) {
                onDismissListener.onDismiss(alertDialog);
            }
        }
    }

    private final BroadcastReceiver dialogDismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            performDismiss();
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        titleTextView = findViewById(R.id.title_text_view);
        messageTextView = findViewById(R.id.message);
        positiveButton = findViewById(2131362673);
        negativeButton = findViewById(R.id.negative_button_material);
        // The close icon sits in the title bar when the title is hidden; whichever id is chosen
        // must exist in the layout, since it is used below without a null check.
        closeImageView = findViewById(titleHidden ? R.id.close_on_title : R.id.close);

        // Set up title text view.
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        // Set up message text view.
        if (messageTextView != null) {
            messageTextView.setText(message);
        }

        // Set up positive button text and listener
        if (positiveButton != null) {
            positiveButton.setText(positiveText);
            // The caller's listener runs before any auto-dismiss, while the dialog is still open.
            positiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveButtonListener != null) {
                        positiveButtonListener.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    if (autoDismissEnabledForPositiveButton) {
                        performDismiss();
                    }
                }
            });
        }

        // Set up negative button text and listener
        if (negativeButton != null) {
            negativeButton.setText(negativeText);
            negativeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeButtonListener != null) {
                        negativeButtonListener.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    if (autoDismissEnabledForNegativeButton) {
                        performDismiss();
                    }
                }
            });
        }

        // The icon is only made visible here, never hidden, so otherwise its visibility comes from
        // the layout; its click handler is wired either way.
        if (closeButtonShown) {
            closeImageView.setVisibility(View.VISIBLE);
        }
        // Set up close listener.
        closeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCloseListener != null) {
                    // 0 is passed as the button id, which matches none of DialogInterface's
                    // BUTTON_ constants.
                    onCloseListener.onClick(alertDialog, 0);
                }
                // Closing always dismisses, whatever the auto-dismiss flags say.
                performDismiss();
            }
        });

        // Registered on each attach and removed in onDetachedFromWindow, so each attach and detach
        // pair keeps the registration balanced.
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(dialogDismissReceiver, new IntentFilter(DIALOG_DISMISS_ACTION));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A detach while the dialog is still open closes it; onDismissListener is not called on
        // this path.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        titleTextView = null;
        messageTextView = null;

        if (positiveButton != null) {
            positiveButton.setOnClickListener(null);
        }
        if (negativeButton != null) {
            negativeButton.setOnClickListener(null);
        }

        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(dialogDismissReceiver);
    }

    public void setAlertDialog(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
        // The lambda reads onCancelListener at cancel time, so setTo may still come after this
        // call.
        alertDialog.setOnCancelListener(di -> {
            if (onCancelListener != null) {
                onCancelListener.onCancel(di);
            }
        });
    }

    /**
     * Only copies fields; the views are not touched until the next onAttachedToWindow.
     */
    public void setTo(AlertDialogs.AlertDialogBuilder builder) {
        this.title = builder.title;
        this.message = builder.message;

        this.positiveText = builder.positiveText;
        this.negativeText = builder.negativeText;

        this.positiveButtonListener = builder.positiveListener;
        this.negativeButtonListener = builder.negativeListener;
        this.onDismissListener = builder.dismissListener;
        this.onCancelListener = builder.cancelListener;
        this.onCloseListener = builder.closeListener;

        this.autoDismissEnabledForPositiveButton = builder.autoDismissEnabledForPositiveButton;
        this.autoDismissEnabledForNegativeButton = builder.autoDismissEnabledForNegativeButton;
        this.titleHidden = builder.titleHidden;
        this.closeButtonShown = builder.closeButtonShown;
    }
}
