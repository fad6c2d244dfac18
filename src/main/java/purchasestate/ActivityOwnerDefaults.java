package purchasestate;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.base.ManagedScreen;

/**
 * The default answers of {@link ManagedScreen}.
 */
public final class ActivityOwnerDefaults {
    private ActivityOwnerDefaults() {}

    public static AppCompatActivity asActivity(ManagedScreen screen) {
        if (screen instanceof AppCompatActivity) return (AppCompatActivity) screen;
        if (screen instanceof Fragment && ((Fragment) screen).getActivity() instanceof AppCompatActivity) {
            return (AppCompatActivity) ((Fragment) screen).getActivity();
        }
        return null;
    }

    public static boolean isActivityValid(ManagedScreen screen) {
        AppCompatActivity activity = screen.asActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
