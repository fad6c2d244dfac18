package com.valsalor.netoptimizer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the program as Android would, with Robolectric as the host: the Application from the
 * manifest, then the launcher activity (or the one named by -Dactivity, e.g. .activities.FAQActivity),
 * following the screen it puts on top at once; prints what each screen shows. Run: mvn -B -q test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {
    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
            name = launcher.activityInfo.name;
        } else if (name.startsWith(".")) {
            name = RuntimeEnvironment.getApplication().getPackageName() + name;
        }
        for (int i = 0; i < 4 && name != null; i++) {
            intent.setClassName(RuntimeEnvironment.getApplication(), name);
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            System.out.println("\n== " + name + " (title: " + activity.getTitle() + ")");
            print(activity.getWindow().getDecorView(), "  ");
            // The screen started last is the one on top; those started before it are left behind.
            intent = Shadows.shadowOf(activity).getNextStartedActivity();
            Shadows.shadowOf(activity).clearNextStartedActivities();
            name = intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name != null) {
                System.out.println("-> starts " + name);
            }
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().replace('\n', ' ');
            if (view instanceof CompoundButton) {
                System.out.println(indent + "[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + text);
            } else if (view instanceof Button || view.isClickable()) {
                System.out.println(indent + "[ " + text + " ]");
            } else {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
