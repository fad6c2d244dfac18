package app.base;

import androidx.appcompat.app.AppCompatActivity;

import purchasestate.ActivityOwnerDefaults;

/**
 * A screen (activity or fragment) the purchase flow can run on.
 */
public interface ManagedScreen {
    /**
     * The activity of this screen, or null when it has none.
     */
    default AppCompatActivity asActivity() {
        return ActivityOwnerDefaults.asActivity(this);
    }

    /**
     * True while the screen has an activity that is neither finishing nor destroyed.
     */
    default boolean isActivityValid() {
        return ActivityOwnerDefaults.isActivityValid(this);
    }
}
