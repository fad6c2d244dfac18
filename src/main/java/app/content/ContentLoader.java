/*
 * Loads consent items from a raw resource and shows them in a RecyclerView. Builder collects a
 * listener, an event logger and flags, and uses the app label as the name. The constructor sets a
 * vertical layout, shows a FooterAdapter placeholder, and attaches a detach hook that clears
 * active and shuts down the executor. loadContent registers the flags, loads the items through
 * ItemProvider and posts an adapter to the main thread, where onItemsLoaded swaps it in and
 * notifies the listener. Failures post reportLoadError instead.
 */
package app.content;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvano.consentmodule.R;

import consent.list.ConsentAdapter;
import consent.list.FooterAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.ConsentItem;
import consent.model.ConsentRegistry;
import consent.model.ItemProvider;

import app.support2.ValueCallable;

public class ContentLoader {
    /**
     * loadContentAsync queues work on this single thread; once the view detaches and the executor
     * is shut down, later calls are dropped.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RecyclerView recyclerView;
    private final Context context;

    /**
     * Written by the detach hook on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean active = true;

    private final ContentListener listener;
    private final ItemProvider provider;

    private final EventLogger eventLogger;
    private final String name;
    private final int sourceId;
    /**
     * Registered with ConsentRegistry at the start of every load.
     */
    private final Map<String, ValueCallable<Boolean>> flags;
    /**
     * When true, onLoadStarted fires at once instead of being padded to one second.
     */
    private final boolean skipDelay;
    /**
     * Set from elapsedRealtime when loadContent begins; onItemsLoaded measures the padding from
     * it.
     */
    private long lastStartTime = 0L;

    public static class Builder {
        private final RecyclerView recyclerView;
        private final String appName;

        private final ContentListener listener;

        private EventLogger eventLogger;
        private final Map<String, ValueCallable<Boolean>> flags = new HashMap<>();

        private int sourceId = R.raw.consent_content;
        private boolean skipDelay = false;

        /**
         * The name comes from the application label resolved through PackageManager.
         */
        private Builder(RecyclerView recyclerView, ContentListener listener) {
            this.recyclerView = recyclerView;
            this.listener = listener;

            Context context = recyclerView.getContext();
            ApplicationInfo info = context.getApplicationInfo();
            PackageManager manager = context.getPackageManager();
            String appName = info.loadLabel(manager).toString();
            this.appName = appName;
        }

        public ContentLoader build() {
            return new ContentLoader(appName, recyclerView, eventLogger, sourceId, flags, skipDelay, listener);
        }

        /**
         * Backed by a HashMap, so adding the same key again replaces the earlier flag.
         */
        public Builder addFlag(String key, ValueCallable<Boolean> flag) {
            flags.put(key, flag);
            return this;
        }

        public Builder setEventLogger(EventLogger eventLogger) {
            this.eventLogger = eventLogger;
            return this;
        }
    }

    public static Builder create(RecyclerView recyclerView, ContentListener listener) {
        return new Builder(recyclerView, listener);
    }

    public String getName() {
        return name;
    }

    public EventLogger getEventLogger() {
        return eventLogger;
    }

    /**
     * Runs on the main thread via handler; a detach while loading turns this into a no-op.
     */
    private void onItemsLoaded(ConsentAdapter adapter) {
        if (!active) {
            return;
        }

        if (listener != null) {
            listener.onLoadFinished();
        }

        // Replaces the FooterAdapter placeholder that the constructor installed.
        recyclerView.setAdapter(adapter);

        if (listener == null) {
            return;
        }

        // Notify start of showing content.
        listener.onInitialized();

        // Keep at least one second between the start of loading and this callback.
        if (skipDelay) {
            listener.onLoadStarted();
        } else {
            // Example: loading began at 5000 ms and it is now 5300 ms, so extra is 700 and
            // onLoadStarted is posted 700 ms later; after 1200 ms extra is -200 and it runs at
            // once.
            long extra = 1000 - (SystemClock.elapsedRealtime() - lastStartTime);
            if (extra > 0)
                handler.postDelayed(listener::onLoadStarted, extra);
            else
                listener.onLoadStarted();
        }
    }

    /**
     * Runs the provider on the calling thread; loadContentAsync is the way to keep it off the main
     * thread.
     */
    public void loadContent() {
        lastStartTime = SystemClock.elapsedRealtime();

        try {
            ConsentRegistry.get().register(flags);

            List<ConsentItem> items = provider.load(context, sourceId);

            // Skips building the adapter when the view detached during loading.
            if (!active)
                return;

            ConsentAdapter adapter = new ConsentAdapter(context, items);
            handler.post(() -> onItemsLoaded(adapter));
        } catch (Exception ex) {
            // Errors from flag registration or loading are reported only when a listener exists.
            if (listener != null) {
                handler.post(() -> reportLoadError(ex));
            }
        }
    }

    public void loadContentAsync() {
        if (!executor.isShutdown()) {
            executor.execute(this::loadContent);
        }
    }

    private void reportLoadError(Exception ex) {
        listener.onLoadError("Failed to load or parse content.", ex);
    }

    private ContentLoader(
            String name,
            RecyclerView recyclerView,
            EventLogger eventLogger,
            int sourceId,
            Map<String, ValueCallable<Boolean>> flags,
            boolean skipDelay,
            ContentListener listener
    ) {
        this.name = name;

        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();

        this.eventLogger = eventLogger;

        this.sourceId = sourceId;
        this.flags = flags;
        this.skipDelay = skipDelay;

        this.listener = listener;
        this.provider = new ItemProvider(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        FooterAdapter footerAdapter = new FooterAdapter();
        recyclerView.setAdapter(footerAdapter);

        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                active = false;
                executor.shutdown();
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }
}
