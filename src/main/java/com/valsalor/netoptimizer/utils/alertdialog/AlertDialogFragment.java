/*
 * Shows a dialog described by an AlertDialogs.AlertDialogBuilder passed in through setConfig,
 * which must be called before the fragment is created. onCreate picks a frameless style when the
 * config asks for a dimmed background or a corner radius. onCreateDialog inflates the button
 * layout, adjusts its icon, buttons, corners, title, message and custom views, wraps it in an
 * AlertDialog, and hands both config and dialog to the YesNoLayoutView. onStart then sets the
 * window background, gravity and width. The config lives only in a field, so a fragment recreated
 * by the system finds it null and dismisses itself, and onDestroyView also dismisses during a
 * configuration change.
 */
package com.valsalor.netoptimizer.utils.alertdialog;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.valsalor.netoptimizer.R;
import com.google.android.material.button.MaterialButton;

import app.support2.ViewHelper;

public class AlertDialogFragment extends DialogFragment
{
    /**
     * Set by setConfig and read by onCreate, onCreateDialog and applyWindowParams; it is not kept
     * in the saved instance state.
     */
    private AlertDialogs.AlertDialogBuilder config;
    /**
     * Root view inflated in onCreateDialog; the cast there requires the chosen layout's root to be
     * a YesNoLayoutView.
     */
    private YesNoLayoutView layout;

    /**
     * The transparent background lets the inflated layout's own background and corners show.
     * config.gravity is applied as the window gravity, and 0 keeps the default gravity and width.
     */
    private void applyWindowParams(Window window)
    {
        if (window != null && config != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if (config.gravity != 0)
            {
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = config.gravity;
                window.setAttributes(params);
                // With a non-zero gravity and dimBackground, the window is stretched to the full
                // display width and wraps its content in height.
                if (config.dimBackground)
                    window.setLayout(getResources().getDisplayMetrics().widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * A color of 0 leaves the button's stock look; otherwise the color becomes a 1dp outline and
     * the text color, drawn over a fixed background tint and ripple color.
     */
    private void styleButton(int color, MaterialButton button)
    {
        if (color != 0)
        {
            button.setStrokeColor(ColorStateList.valueOf(color));
            // 1dp is converted to pixels and truncated, e.g. at a density of 2.75 it becomes 2.75
            // and then a 2px stroke.
            button.setStrokeWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, button.getResources().getDisplayMetrics()));
            button.setRippleColor(ColorStateList.valueOf(0x40FFFFFF));
            ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(0xFF3A3D42));
            button.setTextColor(color);
        }
    }

    /**
     * config.messageLayoutRes is used as a layout resource, and 0 keeps the stock message view. The
     * layout must contain alertdialog_message, or getParent throws.
     */
    private void replaceMessageLayout(LayoutInflater inflater, View view)
    {
        if (config.messageLayoutRes != 0)
        {
            View oldView = view.findViewById(R.id.alertdialog_message);
            ViewGroup parent = (ViewGroup) oldView.getParent();
            View newView = inflater.inflate(config.messageLayoutRes, parent, false);

            // Margins are copied only when both views use margin layout params, so the replacement
            // takes the stock message view's spacing.
            if (newView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams && oldView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams oldParams = (ViewGroup.MarginLayoutParams) oldView.getLayoutParams();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) newView.getLayoutParams();
                layoutParams.topMargin = oldParams.topMargin;
                layoutParams.leftMargin = oldParams.leftMargin;
                layoutParams.bottomMargin = oldParams.bottomMargin;
                layoutParams.rightMargin = oldParams.rightMargin;
                newView.setLayoutParams(layoutParams);
            }
            // The index is read before removal; afterwards the child count has shrunk by one, so
            // the clamp keeps the slot in range, e.g. index 2 of 3 children inserts at position 2,
            // the end of the two that are left.
            int index = parent.indexOfChild(oldView);
            parent.removeView(oldView);
            parent.addView(newView, Math.max(0, Math.min(index, parent.getChildCount())), newView.getLayoutParams());
        }
    }

    /**
     * Must be called before the fragment reaches onCreate; the same builder object is kept, so
     * onCreateDialog empties its customViews list.
     */
    public void setConfig(AlertDialogs.AlertDialogBuilder config)
    {
        this.config = config;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Without a config, e.g. after the system recreated the fragment, it dismisses itself but
        // still calls super.onCreate, which the fragment lifecycle requires.
        if (config == null)
        {
            dismissAllowingStateLoss();
            super.onCreate(savedInstanceState);
            return;
        }

        // setStyle has to run before the dialog is created; STYLE_NO_FRAME drops the dialog frame
        // so the layout's own background and padding define the look.
        if (config.dimBackground || config.cornerRadiusSet)
            setStyle(STYLE_NO_FRAME, getTheme());
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // onCreateDialog must still return a Dialog, so a plain one from the superclass is
        // returned while the fragment dismisses.
        if (config == null)
        {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        // A non-zero config.layoutRes is used as a layout resource and replaces the button layout's
        // default.
        int layout = config.layoutRes != 0 ? config.layoutRes : config.buttonLayout.getLayoutRes();
        LayoutInflater inflater = DialogInflater.inflaterFor(getActivity());
        // Inflating against the activity's decor view with attachToRoot false lets the root's
        // layout params be resolved without attaching it; with no activity the parent is null.
        this.layout = (YesNoLayoutView) inflater.inflate(layout, getActivity() != null ? (ViewGroup) getActivity().getWindow().getDecorView() : null, false);
        MaterialButton yesButton = this.layout.findViewById(R.id.alertdialog_btn_yes);
        MaterialButton noButton = this.layout.findViewById(R.id.alertdialog_btn_no);

        // A hidden title switches to the icon view meant for the arrangement without a title.
        ImageView dialogIcon = this.layout.findViewById(config.titleHidden ? R.id.alertdialog_icon_no_title : R.id.alertdialog_icon);

        ViewGroup upperContent = this.layout.findViewById(R.id.alertdialog_upper_content);

        if (config.icon != null)
        {
            noButton.setIcon(config.icon);
            noButton.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        }

        // With one button, the no button is hidden, the yes button loses its side margins in the
        // horizontal arrangement, and the row's weights are totalled for a single button.
        if (config.singleButton)
        {
            ViewHelper.setGone(noButton);
            if (config.buttonLayout == AlertDialogs.ButtonLayout.HORIZONTAL_BUTTONS)
            {
                ViewHelper.runSetLeftMargin(yesButton, 0);
                ViewHelper.runSetRightMargin(yesButton, 0);
            }

            LinearLayout layoutWrapper = this.layout.findViewById(R.id.alertdialog_buttons_layout);
            layoutWrapper.setWeightSum(1);
        }

        // BOTTOM_CORNERS keeps the background the layout already has; any other style swaps in the
        // drawable its enum value names.
        if (config.cornerStyle != AlertDialogs.CornerStyle.BOTTOM_CORNERS)
            upperContent.setBackground(ContextCompat.getDrawable(this.layout.getContext(), config.cornerStyle.getDrawableRes()));

        if (config.titleHidden)
            ViewHelper.setGone(this.layout.findViewById(R.id.alertdialog_title));
        if (config.scrollable)
        {
            ((TextView) this.layout.findViewById(R.id.alertdialog_message)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) this.layout.findViewById(R.id.alertdialog_message)).setLinkTextColor(getResources().getColor(2131099764));
        }

        if (config.cornerRadiusSet)
        {
            this.layout.setPadding(config.cornerRadius, config.cornerRadius, config.cornerRadius, config.cornerRadius);
            this.layout.setBackgroundColor(Color.TRANSPARENT);
        }

        if (!config.showTitle)
            ViewHelper.show(dialogIcon);

        // The views are moved into the upper content and the list is cleared, because a view can
        // have only one parent and a second onCreateDialog with the same config would otherwise
        // add them again.
        if (config.customViews.size() > 0)
        {
            for (View v : config.customViews)
                upperContent.addView(v);
            config.customViews.clear();
        }

        // The yes button is styled from positiveButtonColor and the no button from negativeButtonColor.
        styleButton(config.positiveButtonColor, yesButton);
        styleButton(config.negativeButtonColor, noButton);
        replaceMessageLayout(inflater, this.layout);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(this.layout)
                .setCancelable(config.cancelableOnTouch)
                .setOnDismissListener(config.dismissListener)
                .setOnCancelListener(config.cancelListener)
                .create();

        // setAlertDialog can only run here, once the dialog object exists.
        this.layout.setTo(config);
        this.layout.setAlertDialog(dialog);
        // The fragment's flag is set too, because DialogFragment applies its own cancelable flag
        // to the dialog it shows.
        setCancelable(config.cancelableOnTouch);
        return dialog;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // On a configuration change the dialog is dismissed instead of restored, since the
        // recreated fragment would have no config.
        if (getActivity() != null && getActivity().isChangingConfigurations())
            dismissAllowingStateLoss();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Window settings are applied in onStart, when the dialog and its window exist, and again
        // on every later start.
        if (getDialog() != null && getDialog().getWindow() != null)
            applyWindowParams(getDialog().getWindow());
    }
}
