package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Supplier;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SharedPreferences served from an in-memory copy of the file. Edits (SharedPrefsEditor) update the
 * copy and the listeners at once and write the file off the main thread under a file lock, so
 * several processes can share one file. One wrapper exists per file name.
 */
public class SharedPrefsWrapper implements SharedPreferences
{
    private static final Map<String, SharedPrefsWrapper> wrappers = new ConcurrentHashMap<>();
    private static final Map<String, Lock> fileLocks = new ConcurrentHashMap<>();
    private static final Map<String, List<Consumer<PrefsErrorInfo>>> changeListeners = new ConcurrentHashMap<>();
    /**
     * Files once opened for several processes; every later handle to them is multi-process too.
     */
    private static final Set<String> multiProcessNames = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final ScheduledExecutorService lockReleaseExecutor = Executors.newSingleThreadScheduledExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile Context appContext;

    final String name;
    final boolean multiProcess;
    final String lockFileName;
    volatile boolean lockFileCreated = false;
    final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Supplier<SharedPreferences> source;
    private volatile SharedPreferences delegate;
    private final Map<OnSharedPreferenceChangeListener, Boolean> listeners = Collections.synchronizedMap(new WeakHashMap<>());

    private SharedPrefsWrapper(String name, Supplier<SharedPreferences> source, boolean multiProcess) {
        this.name = name;
        this.multiProcess = multiProcess;
        this.lockFileName = name + ".lock";
        this.source = source;
        this.delegate = source.get();
        values.putAll(withoutNulls(delegate.getAll()));
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The default preferences of the application.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean shouldUseMultiProcess(String packageName, String name) {
        return multiProcessNames.contains(packageName + "/" + name);
    }

    public static SharedPreferences getMultiProcessPreferences(Context context, String name, Supplier<SharedPreferences> source) {
        if (appContext == null) initialize(context);
        multiProcessNames.add(context.getPackageName() + "/" + name);
        return wrappers.computeIfAbsent(name, n -> new SharedPrefsWrapper(n, source, true));
    }

    public static SharedPreferences wrap(Context context, String name, SharedPreferences prefs, boolean multiProcess) {
        if (appContext == null) initialize(context);
        return wrappers.computeIfAbsent(name, n -> new SharedPrefsWrapper(n, () -> prefs, multiProcess));
    }

    /**
     * Tells the listener of every later change to the named file.
     */
    public static void registerListener(String name, Consumer<PrefsErrorInfo> listener) {
        changeListeners.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Tells the listeners of the named file about one changed key; a null value is a removal.
     * Listeners run on the main thread.
     */
    static void notifyChange(String name, String key, Object value) {
        SharedPrefsWrapper wrapper = wrappers.get(name);
        List<Consumer<PrefsErrorInfo>> named = changeListeners.get(name);
        mainHandler.post(() -> {
            if (wrapper != null) {
                List<OnSharedPreferenceChangeListener> current;
                synchronized (wrapper.listeners) {
                    current = new ArrayList<>(wrapper.listeners.keySet());
                }
                for (OnSharedPreferenceChangeListener listener : current) {
                    listener.onSharedPreferenceChanged(wrapper, key);
                }
            }
            if (named != null) {
                PrefsErrorInfo info = new PrefsErrorInfo(name, key, value, null);
                for (Consumer<PrefsErrorInfo> listener : named) {
                    listener.accept(info);
                }
            }
        });
    }

    /**
     * Rereads the named file after another process wrote it and reports the keys that changed.
     */
    static void reload(String name) {
        SharedPrefsWrapper wrapper = wrappers.get(name);
        if (wrapper == null) return;
        wrapper.delegate = wrapper.source.get();
        Map<String, Object> fresh = withoutNulls(wrapper.delegate.getAll());
        for (String key : new ArrayList<>(wrapper.values.keySet())) {
            if (!fresh.containsKey(key)) {
                wrapper.values.remove(key);
                notifyChange(name, key, null);
            }
        }
        for (Map.Entry<String, Object> entry : fresh.entrySet()) {
            if (!Objects.equals(wrapper.values.put(entry.getKey(), entry.getValue()), entry.getValue())) {
                notifyChange(name, entry.getKey(), entry.getValue());
            }
        }
    }

    static ScheduledExecutorService lockReleaseExecutor() {
        return lockReleaseExecutor;
    }

    static ExecutorService executor() {
        return executor;
    }

    static boolean isNotMainThread() {
        return Looper.myLooper() != Looper.getMainLooper();
    }

    static Lock getFileLock(String name) {
        return fileLocks.computeIfAbsent(name, n -> new ReentrantLock());
    }

    static File getLockDir() {
        File dir = new File(appContext.getFilesDir(), "prefs_locks");
        dir.mkdirs();
        return dir;
    }

    void createLockFile() {
        try {
            File file = new File(getLockDir(), lockFileName);
            lockFileCreated = file.exists() || file.createNewFile();
        } catch (IOException e) {
            lockFileCreated = false;
        }
    }

    private static Map<String, Object> withoutNulls(Map<String, ?> all) {
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getValue() != null) result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String key, T defValue) {
        Object value = values.get(key);
        return value != null ? (T) value : defValue;
    }

    @Override
    public Map<String, ?> getAll() {
        return new HashMap<>(values);
    }

    @Nullable
    @Override
    public String getString(String key, @Nullable String defValue) {
        return get(key, defValue);
    }

    @Nullable
    @Override
    public Set<String> getStringSet(String key, @Nullable Set<String> defValues) {
        return get(key, defValues);
    }

    @Override
    public int getInt(String key, int defValue) {
        return get(key, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        return get(key, defValue);
    }

    @Override
    public float getFloat(String key, float defValue) {
        return get(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return get(key, defValue);
    }

    @Override
    public boolean contains(String key) {
        return values.containsKey(key);
    }

    @Override
    public SharedPrefsEditor edit() {
        return new SharedPrefsEditor(this, name, delegate.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.put(listener, Boolean.TRUE);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }
}
