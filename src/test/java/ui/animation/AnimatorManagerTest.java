package ui.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The connect sequence slides a view out past the panel's top edge, hides it, and brings it back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnimatorManagerTest {
    @Test
    public void playMovesTheViewOutAndReverseBringsItBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View panel = new View(activity);
        View bar = new View(activity);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(200, 200);
        panelParams.topMargin = 100;
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(200, 50);
        barParams.topMargin = 250;
        root.addView(panel, panelParams);
        root.addView(bar, barParams);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        Map<View, AnimationData> views = new HashMap<>();
        views.put(bar, new AnimationData(bar, panel, AnimationType.MOVE_TOP));
        // Both views were laid out already: the bar may still move outside its parent's bounds.
        assertFalse(root.getClipChildren());
        AnimatorManager manager = new AnimatorManager(activity, views);

        manager.playNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The bar's bottom (300) ends at the panel's top (100).
        assertEquals(-200f, bar.getTranslationY(), 0.5f);
        assertEquals(View.INVISIBLE, bar.getVisibility());

        manager.tryReverse();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0f, bar.getTranslationY(), 0.5f);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void fragmentSequenceReleasesTheApplicationWhenItsActivityIsDestroyed() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Fragment fragment = new Fragment();
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "tab").commitNow();
        Field field = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        List<?> callbacks = (List<?>) field.get(controller.get().getApplication());
        int before = callbacks.size();

        FragmentAnimationManager.builder(fragment).build();
        controller.pause().stop().destroy();

        assertEquals(before, callbacks.size());
    }
}
