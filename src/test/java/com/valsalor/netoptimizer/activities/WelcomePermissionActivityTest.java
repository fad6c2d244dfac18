package com.valsalor.netoptimizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.valsalor.netoptimizer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import v4.Prefs;

/** Welcome screen of a new user: once it has animated in, get started stores the privacy check and opens the tutorial; terms and privacy policy are links. */
@RunWith(RobolectricTestRunner.class)
public class WelcomePermissionActivityTest {
    private WelcomePermissionActivity welcome;

    @After
    public void clearPrefs() {
        // The preferences outlive the test's application, so the next test would start as a returning user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Before
    public void startNewUser() {
        welcome = Robolectric.buildActivity(WelcomePermissionActivity.class).setup().get();
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.getStartedButton).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
    }

    @Test
    public void getStartedStoresPrivacyCheckAndOpensTutorial() {
        View getStarted = welcome.findViewById(R.id.getStartedButton);
        assertEquals(View.VISIBLE, getStarted.getVisibility());

        getStarted.performClick();

        assertTrue(Prefs.getBoolean(welcome, "privacyCheck", false));
        assertEquals(TutorialActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void termsAndPrivacyPolicyOpenTheirPages() {
        TextView links = welcome.findViewById(R.id.privacyLinks);
        assertEquals(View.VISIBLE, links.getVisibility());
        Spanned text = (Spanned) links.getText();
        Map<String, URLSpan> linked = new HashMap<>();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            linked.put(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString(), span);
        }
        String terms = welcome.getString(R.string.terms), privacy = welcome.getString(R.string.privacy);
        assertEquals(new HashSet<>(Arrays.asList(terms, privacy)), linked.keySet());
        String[][] pages = {{terms, "terms"}, {privacy, "privacy"}};
        for (String[] page : pages) {
            linked.get(page[0]).onClick(links);
            Intent opened = shadowOf(welcome).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertTrue(opened.getDataString(), opened.getData().getPath().contains(page[1]));
        }
    }
}
