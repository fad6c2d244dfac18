package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsalor.netoptimizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FAQ: the questions are listed; a tap opens its answer, a second closes it; the back arrow closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class FAQActivityTest {
    private FAQActivity faq;

    private List<String> shown(int... strings) {
        List<String> texts = new ArrayList<>();
        for (int s : strings) texts.add(faq.getString(s));
        return texts;
    }

    private List<String> rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            texts.add(((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
        }
        return texts;
    }

    @Test
    public void questionsOpenAndCloseTheirAnswersAndBackArrowCloses() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        RecyclerView list = faq.findViewById(R.id.faqList);
        List<String> questions = shown(R.string.faq_ping_title, R.string.faq_download_speed_title, R.string.faq_upload_speed_title);
        assertEquals(questions, rows(list));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(shown(R.string.faq_ping_title, R.string.faq_download_speed_title, R.string.faq_download_speed_body,
                R.string.faq_upload_speed_title), rows(list));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(questions, rows(list));

        Toolbar toolbar = faq.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(faq.isFinishing());
    }
}
