/*
 * Fluent builder for the app's custom alert dialogs. A static factory creates an
 * AlertDialogBuilder bound to an activity or a fragment, and setters record title, message,
 * buttons, listeners, corner style and layout in package-visible fields. show() passes the builder
 * as configuration to an AlertDialogFragment through a DeferredDialogShower, which waits until the
 * host can commit a fragment. YesNoLayoutView later copies those fields into the dialog's views.
 * dismissDialogs sends a local broadcast that closes every YesNoLayoutView attached at that
 * moment.
 */
package com.valsalor.netoptimizer.utils.alertdialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvano.core.BaseFragment;
import com.syvano.core.BaseFragment2;
import com.syvano.core.BgnBaseActivity;
import com.tapjoy.sdk.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("RestrictedApi")
public class AlertDialogs {
    /**
     * Preset with singleButton set and the OK string as positive text; callers add title or
     * message and call show().
     */
    public static AlertDialogBuilder createOkDialog(BgnBaseActivity context) {
        return new AlertDialogBuilder(context).setSingleButton().setPositiveText(R.string.ok);
    }

    public static AlertDialogBuilder createOkFragmentDialog(BaseFragment fragment) {
        return new AlertDialogBuilder(fragment).setSingleButton().setPositiveText(R.string.ok);
    }

    public static AlertDialogBuilder newActivityBuilder(BgnBaseActivity context) {
        return new AlertDialogBuilder(context);
    }


    public static AlertDialogBuilder newFragmentBuilder(BaseFragment fragment) {
        return new AlertDialogBuilder(fragment);
    }

    public static AlertDialogBuilder newChildFragmentBuilder(BaseFragment2 fragment2) {
        return new AlertDialogBuilder(fragment2);
    }

    /**
     * Maps each corner rounding option to the background drawable that draws it; builders default
     * to BOTTOM_CORNERS.
     */
    public enum CornerStyle {
        TOP_CORNERS(com.valsalor.netoptimizer.R.drawable.dialog_top_corners_background),
        BOTTOM_CORNERS(com.valsalor.netoptimizer.R.drawable.dialog_corners_background),
        ALL_CORNERS(com.valsalor.netoptimizer.R.drawable.dialog_background),
        NO_CORNERS(com.valsalor.netoptimizer.R.drawable.dialog_no_corners_background);

        private final int drawableRes;

        CornerStyle(int drawableRes) {
            this.drawableRes = drawableRes;
        }

        public int getDrawableRes() {
            return drawableRes;
        }
    }

    /**
     * Every YesNoLayoutView registers for this action while attached, so one call dismisses all
     * attached dialogs that have a linked AlertDialog, running each one's dismiss listener.
     */
    public static void dismissDialogs(Context context) {
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(new Intent(YesNoLayoutView.DIALOG_DISMISS_ACTION));
    }

    /**
     * Maps each button arrangement to the layout resource holding its buttons; HORIZONTAL_BUTTONS
     * is the builder default.
     */
    public enum ButtonLayout {
        HORIZONTAL_BUTTONS(com.valsalor.netoptimizer.R.layout.alert_dialog_two_buttons),
        VERTICAL_BUTTONS(com.valsalor.netoptimizer.R.layout.alert_dialog_vertical_buttons);

        private final int layoutRes;

        ButtonLayout(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public int getLayoutRes() {
            return layoutRes;
        }
    }

    /**
     * Holds the whole dialog configuration; fields are package-private so YesNoLayoutView.setTo
     * reads them directly instead of through getters.
     */
    public static class AlertDialogBuilder {

        /**
         * Views are inflated right away in addCustomView, in call order, without a parent.
         */
        final List<View> customViews = new ArrayList<>();
        private final BgnBaseActivity activity;
        /**
         * Decides when the fragment transaction may run; bound to the activity's or the fragment's
         * lifecycle depending on the constructor used.
         */
        private final DeferredDialogShower dialogShower;
        CornerStyle cornerStyle = CornerStyle.BOTTOM_CORNERS;

        ButtonLayout buttonLayout = ButtonLayout.HORIZONTAL_BUTTONS;
        boolean titleHidden = false;
        boolean singleButton = false;
        boolean cancelableOnTouch = true;
        boolean scrollable = false;
        boolean closeButtonShown = false;
        boolean autoDismissEnabledForPositiveButton = true;
        boolean autoDismissEnabledForNegativeButton = true;
        boolean dimBackground = false; // true, to dim the background
        boolean cornerRadiusSet = false; // true, to set a custom corner radius

        /**
         * Set false together with titleHidden by hideTitle; the view reads titleHidden to choose
         * which close icon to use.
         */
        boolean showTitle = true;

        int layoutRes = 0;
        int positiveButtonColor = 0;
        int negativeButtonColor = 0;
        int gravity = 0;
        int messageLayoutRes = 0;
        /**
         * Meaningful only when cornerRadiusSet is true, which lets a radius of 0 be told apart
         * from no radius given.
         */
        int cornerRadius = 0;


        CharSequence title = "";
        CharSequence message = "";
        /**
         * Filled with the OK string by each constructor, then replaced by setPositiveText or
         * setPositiveButton.
         */
        CharSequence positiveText;
        /**
         * Empty by default; show() treats an empty negativeText as a request for one button, so
         * only setNegativeButton produces a second button.
         */
        CharSequence negativeText = "";

        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnClickListener closeListener;
        DialogInterface.OnDismissListener dismissListener;
        DialogInterface.OnCancelListener cancelListener;

        Drawable icon;

        /**
         * Runs inside DeferredDialogShower once the FragmentManager can commit; the class name is
         * used as the fragment tag.
         */
        private void showIn(@NonNull FragmentManager fm) {
            var dialog = new AlertDialogFragment();
            dialog.setConfig(this);
            dialog.show(fm, AlertDialogFragment.class.getName());
        }

        /**
         * A resource id of 0 is ignored. Inflating with a null parent means the root gets no
         * LayoutParams from its XML layout_ attributes.
         */
        public AlertDialogBuilder addCustomView(@LayoutRes int layoutRes) {
            if (layoutRes == 0) {
                return this;
            }

            customViews.add(LayoutInflater.from(activity).inflate(layoutRes, null));

            return this;
        }

        public AlertDialogBuilder setCancelableOnTouch(boolean cancelable) {
            this.cancelableOnTouch = cancelable;
            return this;
        }

        public AlertDialogBuilder setCornerStyle(CornerStyle cornerStyle) {
            this.cornerStyle = cornerStyle;
            return this;
        }

        /**
         * The float is truncated, so 12.7 becomes 12; the flag records that a radius was chosen at
         * all.
         */
        public AlertDialogBuilder setCornerRadius(float cornerRadius) {
            this.cornerRadius = (int) cornerRadius;
            this.cornerRadiusSet = true;
            return this;
        }

        /**
         * After this, clicking the negative button runs its listener but leaves the dialog open.
         */
        public AlertDialogBuilder disableAutoDismissNegative() {
            autoDismissEnabledForNegativeButton = false;
            return this;
        }

        public AlertDialogBuilder setDimBackground(boolean dimBackground) {
            this.dimBackground = dimBackground;
            return this;
        }

        public AlertDialogBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public AlertDialogBuilder setSingleButton() {
            this.singleButton = true;
            return this;
        }

        public AlertDialogBuilder setButtonLayout(ButtonLayout buttonLayout) {
            this.buttonLayout = buttonLayout;
            return this;
        }

        public AlertDialogBuilder showCloseButton() {
            this.closeButtonShown = true;
            return this;
        }

        public AlertDialogBuilder setScrollable() {
            this.scrollable = true;
            return this;
        }

        /**
         * Strings are resolved immediately through the activity's getText, which keeps any styling
         * spans from the resource.
         */
        public AlertDialogBuilder setMessage(@StringRes int message) {
            this.message = activity.getText(message);
            return this;
        }

        public AlertDialogBuilder setNegativeButton(@StringRes int negativeText, DialogInterface.OnClickListener listener) {
            this.negativeText = activity.getText(negativeText);
            this.negativeListener = listener;
            return this;
        }

        /**
         * The drawable is wrapped before tinting so DrawableCompat can apply the tint across API
         * levels; a tint of 0 means no tint, and a null lookup result leaves icon null.
         */
        public AlertDialogBuilder setIcon(@DrawableRes int icon, @ColorInt int iconTint) {
            var drawable = AppCompatResources.getDrawable(activity, icon);

            if (drawable != null && iconTint != 0) {
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, iconTint);
            }

            this.icon = drawable;
            return this;
        }

        public AlertDialogBuilder setNegativeButtonColor(@ColorInt int negativeButtonColor) {
            this.negativeButtonColor = negativeButtonColor;

            return this;
        }

        public AlertDialogBuilder setCloseListener(DialogInterface.OnClickListener listener) {
            this.closeListener = listener;
            return this;
        }

        public AlertDialogBuilder setDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public AlertDialogBuilder setPositiveText(@StringRes int positiveText) {
            this.positiveText = activity.getText(positiveText);
            return this;
        }

        public AlertDialogBuilder setPositiveButton(@StringRes int positiveText, DialogInterface.OnClickListener listener) {
            this.positiveText = activity.getText(positiveText);
            this.positiveListener = listener;
            return this;
        }

        //Title
        public AlertDialogBuilder setTitle(@StringRes int title) {
            this.title = activity.getText(title);
            return this;
        }

        public AlertDialogBuilder setTitleText(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Example: a builder given only setPositiveButton still has negativeText "", length 0, so
         * singleButton becomes true before the show is queued. The show may run now, later, or not
         * at all, depending on the host's lifecycle.
         */
        public void show() {
            if (this.negativeText.length() == 0)
                this.singleButton = true;

            dialogShower.showWhenReady(fm -> showIn(fm));
        }

        public AlertDialogBuilder hideTitle() {
            this.showTitle = false;
            this.titleHidden = true;
            return this;
        }

        /**
         * Activity-bound builder; its dialog goes into the activity's support FragmentManager.
         */
        @SuppressLint("RestrictedApi")
        private AlertDialogBuilder(BgnBaseActivity context) {
            this.activity = context;
            this.dialogShower = new DeferredDialogShower(context);
            this.positiveText = context.getText(R.string.ok);
        }

        /**
         * Fragment-bound builders take strings and inflation from the host activity, which must be
         * attached and be a BgnBaseActivity, or requireActivity or the cast throws; the dialog
         * uses the fragment's child FragmentManager.
         */
        @SuppressLint("RestrictedApi")
        private AlertDialogBuilder(BaseFragment fragment) {
            this.activity = (BgnBaseActivity) fragment.requireActivity();
            this.dialogShower = new DeferredDialogShower(fragment);
            this.positiveText = activity.getText(R.string.ok);
        }

        /**
         * Same as the BaseFragment constructor, for BaseFragment2 hosts.
         */
        public AlertDialogBuilder(BaseFragment2 fragment2) {
            this.activity = (BgnBaseActivity) fragment2.requireActivity();
            this.dialogShower = new DeferredDialogShower(fragment2);
            this.positiveText = activity.getText(R.string.ok);
        }
    }
}
