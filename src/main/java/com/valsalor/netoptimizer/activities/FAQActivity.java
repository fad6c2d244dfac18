/*
 * Shows a fixed FAQ with three groups (ping, download speed and upload speed), each holding one
 * body text, in a vertical RecyclerView. onCreate inflates the layout and caches the toolbar, list
 * and application context. onStart then sets up the toolbar and attaches a newly built adapter, so
 * both are redone each time the screen becomes visible. The toolbar's navigation icon and the back
 * button both simply finish the activity.
 */
package com.valsalor.netoptimizer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.analytics.BgnAnalytics;
import com.valsalor.netoptimizer.R;
import com.valsalor.netoptimizer.objects.FAQGroupObject;

import java.util.ArrayList;
import java.util.List;

import app.adapter.FaqAdapter;

import app.faq.FaqItem;

public class FAQActivity extends ResumeTrackingActivity {
    /**
     * Application context, not the activity, used for the adapter and the layout manager.
     */
    private Context context;
    private Toolbar toolbar;
    private RecyclerView faqList;

    /**
     * Builds a new list from string resources on each call; the order of the add calls is the
     * order the groups appear in.
     */
    private List<FAQGroupObject> buildFaqGroups() {
        List<FAQGroupObject> groups = new ArrayList<>();

        List<FaqItem> pingGroupItems = new ArrayList<>();
        pingGroupItems.add(new FaqItem(getString(R.string.faq_ping_body)));
        groups.add(new FAQGroupObject(getString(R.string.faq_ping_title), pingGroupItems));

        List<FaqItem> downloadGroupItems = new ArrayList<>();
        downloadGroupItems.add(new FaqItem(getString(R.string.faq_download_speed_body)));
        groups.add(new FAQGroupObject(getString(R.string.faq_download_speed_title), downloadGroupItems));

        List<FaqItem> uploadGroupItems = new ArrayList<>();
        uploadGroupItems.add(new FaqItem(getString(R.string.faq_upload_speed_body)));
        groups.add(new FAQGroupObject(getString(R.string.faq_upload_speed_title), uploadGroupItems));

        return groups;
    }

    private void setupRecyclerView() {
        // Runs from onStart, so every start replaces the adapter with a freshly built one rather
        // than reusing the previous instance.
        FaqAdapter adapter = new FaqAdapter(buildFaqGroups(), context);
        faqList.setLayoutManager(new LinearLayoutManager(context));
        faqList.setAdapter(adapter);
    }

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.faq_activity_title));
        setSupportActionBar(toolbar);
        setupNavigationClick();
    }

    private void setupNavigationClick() {
        // The navigation icon behaves exactly like back, finishing the screen without any other
        // step.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        context = getApplicationContext();
        toolbar = findViewById(R.id.toolbar);
        faqList = findViewById(R.id.faqList);
        // Resets the same static MainActivity flag that other screens clear when they are created.
        MainActivity.startupAdPending = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupToolbar();
        setupRecyclerView();
        // Sent on every start, including returns from the background, not only on first creation.
        BgnAnalytics.newEventForKey(getApplicationContext(), "FAQ_view").send();
    }
}
