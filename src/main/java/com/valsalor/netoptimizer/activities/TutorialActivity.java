/*
 * Shows a three-page tutorial in a ViewPager linked to a TabLayout whose tab icons act as page
 * dots. onCreate reads whether the launching intent's action is "from_main_screen", binds the
 * views, then wires the adapter, the tabs and the skip, next and get-started listeners. Leaving
 * through skip or get-started stores "isTutorialShowed" and "isFirstOpening" as true in Prefs,
 * except when opened from the main screen, where it only finishes. A local
 * "tutorial_activity_finish" broadcast also closes the screen, through a receiver that is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.valsalor.netoptimizer.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvano.analytics.BgnAnalytics;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.fragments.TutorialFragments.Tutorial1;
import com.valsalor.netoptimizer.fragments.TutorialFragments.Tutorial2;
import com.valsalor.netoptimizer.fragments.TutorialFragments.Tutorial3;
import com.google.android.material.tabs.TabLayout;
import v4.Prefs;

public class TutorialActivity extends ResumeTrackingActivity {

    /**
     * Fallback page that inflates frag_tutorial; the adapter returns it only for positions past 2,
     * which a count of 3 keeps the pager from requesting.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * The section number goes into the arguments bundle rather than a field, so it survives
         * fragment recreation.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.frag_tutorial, container, false);
        }
    }

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView skipButton;
    private TextView getStartedButton;
    private ImageView nextButton;
    private Context appContext;
    /**
     * True when launched with the "from_main_screen" action; it changes the get-started label and
     * stops the exit handlers from writing the Prefs flags.
     */
    private boolean fromMainScreen = false;

    /**
     * Moving forward is done by selecting the next tab; the tab listener then moves the pager and
     * updates the icons and buttons.
     */
    private void setupNextButton() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // On the last page getTabAt(3) returns null, so select() throws and the catch
                    // runs; the arrow is hidden on that page anyway.
                    tabLayout.getTabAt(tabLayout.getSelectedTabPosition() + 1).select();
                } catch (Exception e) {
                    tabLayout.getTabAt(0);
                }
            }
        });
    }

    /**
     * Registered on the application context through LocalBroadcastManager, so only in-process
     * broadcasts with this action reach finishReceiver; onDestroy must unregister it.
     */
    private void registerFinishReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(finishReceiver, new IntentFilter("tutorial_activity_finish"));
    }

    private void setupViewPager() {
        // FragmentPagerAdapter keeps created pages in the fragment manager, so getItem runs only
        // for pages not already there.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(mSectionsPagerAdapter);
    }

    /**
     * Only the main-screen case overrides the text; otherwise the layout's label stays.
     */
    private void updateGetStartedLabel() {
        if (fromMainScreen) {
            getStartedButton.setText(R.string.return_app);
        }
    }

    /**
     * Must run after setupViewPager: setupWithViewPager rebuilds the tabs from the adapter's 3
     * pages, which is why getTabAt(0) to getTabAt(2) are non-null here. All icons are reset to
     * unselected, then the current tab gets the selected one. Any position other than 0 or 1,
     * including -1 when nothing is selected, marks tab 2.
     */
    private void setupTabs() {
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_unselected, getTheme()));
        tabLayout.getTabAt(1).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_unselected, getTheme()));
        tabLayout.getTabAt(2).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_unselected, getTheme()));
        int selectedTabPosition = tabLayout.getSelectedTabPosition();
        if (selectedTabPosition == 0) {
            tabLayout.getTabAt(0).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_selected, getTheme()));
        } else if (selectedTabPosition == 1) {
            tabLayout.getTabAt(1).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_selected, getTheme()));
        } else {
            tabLayout.getTabAt(2).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_selected, getTheme()));
        }
        // The listener reacts only to later selection changes, which is why the starting icons are
        // set by hand above.
        addTabPageListener();
    }

    private void addTabPageListener() {
        // The ViewPagerOnTabSelectedListener superclass moves the pager to the selected tab, so
        // each override calls super before changing icons.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // Each branch applies tab_selected, so the icon itself does not depend on the
                // position; only the button swap below does.
                int tabPos = tab.getPosition();
                if (tabPos == 0) {
                    tab.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_selected, getTheme()));
                } else if (tabPos == 1) {
                    tab.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_selected, getTheme()));
                } else {
                    tab.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_selected, getTheme()));
                }
                // The last page swaps the next arrow for the get started button
                if (tab.getPosition() == 2) {
                    nextButton.setVisibility(View.GONE);
                    getStartedButton.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the skip text's space in the layout.
                    skipButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    getStartedButton.setVisibility(View.GONE);
                    skipButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                // Each branch restores tab_unselected for the tab that lost selection.
                int tabPos = tab.getPosition();
                if (tabPos == 0) {
                    tab.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_unselected, getTheme()));
                } else if (tabPos == 1) {
                    tab.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_unselected, getTheme()));
                } else {
                    tab.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tab_unselected, getTheme()));
                }
            }
        });
    }

    /**
     * Opened from the main screen, it only logs and closes. Otherwise it also marks the tutorial
     * as shown, which WelcomePermissionActivity.proceedToNextScreen reads to choose MainActivity
     * over this screen.
     */
    private void setupGetStartedClick() {
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromMainScreen) {
                    BgnAnalytics.newEventForKey(TutorialActivity.this, "tutorial_return_app_click").send();
                    finish();
                } else {
                    BgnAnalytics.newEventForKey(TutorialActivity.this, "tutorial_get_started_click").send();
                    Prefs.putBoolean(TutorialActivity.this, "isTutorialShowed", true);
                    Prefs.putBoolean(TutorialActivity.this, "isFirstOpening", true);
                    finish();
                }
            }
        });
    }

    /**
     * finish() only schedules the close, so the Prefs writes after it still run in this click.
     */
    private void setupSkipClick() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BgnAnalytics.newEventForKey(TutorialActivity.this, "tutorial_skip_click").send();
                finish();
                if (!fromMainScreen) {
                    Prefs.putBoolean(TutorialActivity.this, "isTutorialShowed", true);
                    Prefs.putBoolean(TutorialActivity.this, "isFirstOpening", true);
                }
            }
        });
    }

    private void unregisterFinishReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Putting the constant first makes a null action compare false instead of throwing.
        fromMainScreen = getIntent() != null && "from_main_screen".equals(getIntent().getAction());
        setContentView(R.layout.activity_tutorial);

        // This is a process-wide static switch, not limited to this activity.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        skipButton = (TextView) findViewById(R.id.skipText);
        getStartedButton = (TextView) findViewById(R.id.getStartedButton);
        nextButton = (ImageView) findViewById(R.id.nextIcon);

        appContext = getApplicationContext();
        // Clears MainActivity's static startupAdPending flag each time the tutorial is created.
        MainActivity.startupAdPending = false;

        // Order matters: the views must be bound first, and setupViewPager must precede setupTabs
        // so the tabs exist.
        updateGetStartedLabel();
        registerFinishReceiver();
        setupViewPager();
        setupTabs();
        setupSkipClick();
        setupNextButton();

        setupGetStartedClick();
        // Logged on every onCreate, so a recreated activity logs the view again.
        BgnAnalytics.newEventForKey(this, "tutorial_View").send();

    }

    // Closes the tutorial when a "tutorial_activity_finish" local broadcast arrives
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters from the same LocalBroadcastManager singleton used in
        // registerFinishReceiver, before the superclass tears down.
        unregisterFinishReceiver();
        super.onDestroy();
    }

    /**
     * Maps positions 0, 1 and 2 to Tutorial1, Tutorial2 and Tutorial3; getCount fixes the page
     * count at 3.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {


        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new Tutorial1();
                case 1:
                    return new Tutorial2();
                case 2:
                    return new Tutorial3();
                default:
                    // The default branch yields section numbers from 4 up; with a count of 3 it is
                    // not reached.
                    return PlaceholderFragment.newInstance(position + 1);
            }
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }
    }
}
