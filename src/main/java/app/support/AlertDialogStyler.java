/*
 * Styles an AppCompat AlertDialog in place. It shows the dialog if needed, gives the window a
 * drawable background, then finds the title, message and three buttons and sets their fonts. The
 * message and buttons also get the theme's selectable background, and the buttons get a fixed text
 * color. Each helper skips a null view, so a dialog that lacks a part or a button is still styled.
 */
package app.support;

import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.valsalor.netoptimizer.R;

/**
 * Shared helper for applying consistent typographic styling to {@code AlertDialog} instances.
 */
public class AlertDialogStyler
{

    /**
     * Applies global styling, including typefaces, colors, and background to the AlertDialog.
     *
     * @return <code>true</code> if the dialog style was applied successfully, otherwise <code>false</code>.
     */
    public static boolean styleDialog(AlertDialog dialog)
    {
        try
        {
            // The title, message and button views are only created once the dialog is shown, so
            // the lookups below need this step first.
            if(!dialog.isShowing())
            {
                dialog.show();
            }

            // Apply global background to the dialog
            dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.shape);

            // getIdentifier returns 0 when the app package has no such id, which skips the title
            // step.
            int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", dialog.getContext().getPackageName());

            // Style the title
            if (titleId > 0)
            {
                applyTitleTypeface(dialog.findViewById(titleId));
            }

            // Style the message
            styleView(dialog.findViewById(android.R.id.message), AlertDialogStyler.DialogPart.MESSAGE);

            // Style buttons
            for (int i : new int[]{
                    AlertDialog.BUTTON_POSITIVE,
                    AlertDialog.BUTTON_NEGATIVE,
                    AlertDialog.BUTTON_NEUTRAL})
            {
                styleView(dialog.getButton(i), AlertDialogStyler.DialogPart.BUTTON);
            }

            return true;
        }
        catch (Exception e)
        {
            // Any exception, such as a null window, stops styling midway; parts already styled
            // keep their changes.
            return false;
        }
    }

    private static void styleView(TextView view, AlertDialogStyler.DialogPart part)
    {
        if (view != null)
        {
            TypedValue outValue = new TypedValue();
            view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);

            // A resourceId of 0 means the attribute gave no resource, so the background is cleared
            // instead of set.
            if (outValue.resourceId == 0)
            {
                view.setBackground(null);
            }
            else
            {
                view.setBackgroundResource(outValue.resourceId);
            }

            view.setTypeface(ResourcesCompat.getFont(view.getContext(), R.font.quicksand_regular));

            if(part == DialogPart.BUTTON)
            {
                view.setTextColor(Color.parseColor("#ff1744"));
            }
        }
    }

    private static void applyTitleTypeface(TextView view)
    {
        if (view != null)
        {
            view.setTypeface(ResourcesCompat.getFont(view.getContext(), R.font.quicksand_medium));
        }
    }

    private enum DialogPart
    {
        TITLE(R.id.title), MESSAGE(R.id.message), BUTTON(R.id.button1);

        DialogPart(int resId)
        {
            this.resId = resId;
        }

        private int resId;

    }
}
