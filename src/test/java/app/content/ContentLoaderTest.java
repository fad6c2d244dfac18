package app.content;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalor.netoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import consent.list.ConsentAdapter;

/** The first-start consent list is built from the consent data shipped with the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentLoaderTest
{
    private RecyclerView load(boolean remoteConfig)
    {
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_NetOptimizer_NoActionBar));
        ContentLoader.create(list, null).addFlag("RemoteConfig", () -> remoteConfig).build().loadContent();
        shadowOf(Looper.getMainLooper()).idle();
        layout(list);
        return list;
    }

    private static void layout(RecyclerView list)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    private static void collect(View view, List<String> texts)
    {
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    private static List<String> texts(RecyclerView list)
    {
        List<String> texts = new ArrayList<>();
        collect(list, texts);
        return texts;
    }

    private static void expand(RecyclerView list, String header)
    {
        for (int i = 0; i < list.getChildCount(); i++)
        {
            List<String> row = new ArrayList<>();
            collect(list.getChildAt(i), row);
            if (row.contains(header))
            {
                list.getChildAt(i).performClick();
                layout(list);
                return;
            }
        }
        throw new AssertionError("no row " + header);
    }

    @Test
    public void sectionsOpenOnTapAndShowTheDetectedPartners()
    {
        RecyclerView list = load(true);

        assertTrue(list.getAdapter() instanceof ConsentAdapter);
        List<String> shown = texts(list);
        assertTrue(shown.contains("Your privacy"));
        assertTrue(shown.contains("Partners we work with"));
        assertFalse(shown.contains("Analytics"));

        expand(list, "Partners we work with");
        shown = texts(list);
        assertTrue(shown.contains("Analytics"));
        assertTrue(shown.contains("Advertising"));
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("We use Google Firebase and Flurry to learn")));
    }

    @Test
    public void aNodeWhoseDetectorFailsIsLeftOut()
    {
        RecyclerView list = load(false);

        expand(list, "What the app does on your device");
        List<String> shown = texts(list);
        assertTrue(shown.contains("Network"));
        assertTrue(shown.contains("sets the fastest DNS server through a local VPN connection that stays on your device,"));
        assertFalse(shown.contains("App settings"));

        list = load(true);
        expand(list, "What the app does on your device");
        assertTrue(texts(list).contains("App settings"));
    }
}
