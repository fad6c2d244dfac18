/*
 * Provides static helpers shared across an Android app: thread dispatch to the main looper or a
 * background pool, null-tolerant collection, map and queue utilities, Context lookup, and intent,
 * URL and process-name helpers. One eagerly built singleton holds the shared state: a main-thread
 * Handler, a scheduled thread pool, a background HandlerThread, the debuggable flag and a map from
 * Runnables to their scheduled futures. runDelayed records each future in that map, runAndUntrack
 * removes it after the run, removeFromBackground cancels it, and removeFinishedTasks prunes
 * completed entries on each background dispatch. Many collection helpers route through runSafely
 * or testSafely, which swallow ConcurrentModificationException and otherwise let exceptions
 * propagate.
 */
package app.support2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvano.utils.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ui.Toasts;

public class AppUtils {
    /**
     * Tracks futures from runDelayed, keyed by the Runnable passed in, so scheduling the same
     * Runnable again replaces its entry. Every access synchronizes on this map, because pool
     * threads (runAndUntrack) and callers both change it.
     */
    private final Map<Runnable, ScheduledFuture<?>> pendingTasks = new LruMap<>(75);
    /**
     * Created during class initialization, so the handlers, the pool and the background thread all
     * exist before any static helper runs.
     */
    private static final AppUtils instance = new AppUtils();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService executor = createExecutor();
    /**
     * Bound to the looper of the daemon HandlerThread started in the constructor;
     * removeFromBackground clears Runnables from it.
     */
    private final Handler bgHandler;

    /**
     * Guards initDebuggable so only its first call reads the ApplicationInfo flags.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Read by isDebuggable, asException and createTrimmedThrowable. It stays false until
     * initDebuggable or computeDebuggable runs, so those helpers return null before then.
     */
    private boolean debuggable = false;

    private AppUtils() {
        HandlerThread handlerThread = new HandlerThread("BGNUtils-bgHandler");
        // A daemon thread does not keep the JVM alive on its own.
        handlerThread.setDaemon(true);
        // The thread must be started before getLooper, which waits for the looper to be prepared.
        handlerThread.start();
        bgHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Prunes futures that are cancelled or done. Removing through the values view removes the
     * whole map entry. Without this, entries would pile up for tasks cancelled before
     * runAndUntrack could run.
     */
    private static void removeFinishedTasks() {
        synchronized (instance.pendingTasks) {
            removeIfMatching(instance.pendingTasks.values(), AppUtils::isFinished);
        }
    }

    private static void cancelFuture(ScheduledFuture<?> task) {
        // A task that is already done is left alone. Otherwise cancel(true) interrupts a running
        // task and stops a queued one from starting.
        if (!task.isDone()) task.cancel(true);
    }

    public static ScheduledExecutorService createExecutor() {
        // The pool has one thread per available processor and never fewer than one. With 8 cores
        // it gets 8 threads; with a reported 0 it still gets 1.
        return Executors.newScheduledThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()),
                new NamedThreadFactory("BGNUtils"));
    }

    public static @Nullable <T> T firstNonNull(@Nullable T t1, @Nullable T t2) {
        return t1 != null ? t1 : t2;
    }

    public static void initDebuggable(@NonNull Context context) {
        // compareAndSet makes the first caller win even when several threads race. Later calls are
        // no-ops, but computeDebuggable can still overwrite the flag directly.
        if (instance.initialized.compareAndSet(false, true)) {
            instance.debuggable = computeDebuggable(context);
        }
    }

    private static boolean isFinished(ScheduledFuture<?> task) {
        return task.isCancelled() || task.isDone();
    }

    public static <T, U extends T> boolean containsInstanceSafe(@Nullable Collection<T> instanceCollection,
                                                               @Nullable Class<U> instanceClass) {
        // Returns false for a null collection or class, and also when iteration hits a concurrent
        // modification.
        return instanceCollection != null && instanceClass != null &&
                testSafely(() -> containsInstance(instanceCollection, instanceClass));
    }

    public static <T> void distinct(@NonNull Collection<T> collection, @NonNull Equality<T> equality) {
        // An empty collection is returned untouched and never cleared.
        if (collection.size() < 1) return;
        runSafely(() -> distinctInPlace(collection, equality));
    }

    private static <T> void distinctInPlace(@NonNull Collection<T> collection, @NonNull Equality<T> equality) throws ConcurrentModificationException {
        // A LinkedHashSet keeps first-insertion order and drops any wrapper it finds equal to one
        // already added. If the wrappers for a and a2 compare equal through the given Equality,
        // [a, b, a2] becomes [a, b].
        Collection<EqualityWrapper<T>> wrappedCollection = new LinkedHashSet<>(collection.size());
        Collection<T> distinctCollection = new ArrayList<>(collection.size());
        // Make wrapped items
        for (T item : collection) {
            wrappedCollection.add(new EqualityWrapper<>(item, equality));
        }
        // Unwrap items
        for (EqualityWrapper<T> wrappedItem : wrappedCollection) {
            distinctCollection.add(wrappedItem.getValue());
        }
        // Replace original collection's contents with the distinct items
        collection.clear();
        collection.addAll(distinctCollection);
    }

    public static void runInBackground(@NonNull Runnable r) {
        // Passing false means work already off the main thread runs inline on the caller's thread.
        runInBackgroundIf(false, r);
    }

    public static <T> boolean safeEquals(@Nullable T obj1, @Nullable T obj2) {
        if (obj1 == obj2) return true;
        if (obj1 == null || obj2 == null) return false;
        return obj1.equals(obj2);
    }

    public static void runInBackgroundIf(boolean forceBg, @NonNull Runnable r) {
        removeFinishedTasks();
        // Only the main thread, or a forced call, hands work to the pool; any other thread runs r
        // synchronously. The executed task is not stored in pendingTasks, so removeFromBackground
        // cannot cancel it.
        if (forceBg || isMainThread())
            instance.executor.execute(r);
        else
            r.run();
    }

    /**
     * Wraps a delayed task so its map entry is dropped right after it runs. If run throws, the
     * removal is skipped and removeFinishedTasks prunes the entry later.
     */
    private static void runAndUntrack(Runnable runnable) {
        runnable.run();
        synchronized (instance.pendingTasks) {
            instance.pendingTasks.remove(runnable);
        }
    }

    public static <T> void forEachNonNullSafe(@Nullable Collection<T> collection, @NonNull Consumer<T> c) {
        if (collection == null) return;
        runSafely(() -> forEachNonNull(collection, c));
    }

    private static <T> void forEachNonNull(Collection<T> collection, Consumer<T> c) throws ConcurrentModificationException {
        for (T elem : collection) {
            if (elem != null)
                c.run(elem);
        }
    }

    public static <K, V> void forEachEntrySafe(@Nullable Map<K, V> map, BiConsumer<K, V> c) {
        if (map == null) return;
        runSafely(() -> forEachEntry(map, c));
    }

    private static <K, V> void forEachEntry(@NonNull Map<K, V> map, BiConsumer<K, V> c) throws ConcurrentModificationException {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            K key = entry.getKey();
            V value = entry.getValue();
            // Entries with a null key or a null value are skipped silently.
            if (key != null && value != null)
                c.accept(key, value);
        }
    }

    public static void runDelayed(long delayMillis, @NonNull Runnable r) {
        removeFinishedTasks();
        // A zero or negative delay falls back to runInBackground, so the task is neither scheduled
        // nor tracked and may run inline off the main thread.
        if (delayMillis <= 0) {
            runInBackground(r);
        } else {
            synchronized (instance.pendingTasks) {
                // The lambda, not r, is what gets scheduled, and the map is keyed by r. That is
                // why removeFromBackground can find the future using the caller's Runnable.
                instance.pendingTasks.put(r, instance.executor.schedule(() -> runAndUntrack(r), delayMillis,
                        TimeUnit.MILLISECONDS));
            }
        }
    }

    public static <T> void drainQueueSafe(@Nullable Queue<T> queue, @NonNull Consumer<T> c) {
        if (queue == null) return;
        runSafely(() -> drainQueue(queue, c));
    }

    private static <T> void drainQueue(Queue<T> queue, Consumer<T> c) throws ConcurrentModificationException {
        // Loops until the queue reports empty and hands each polled element to the consumer,
        // skipping nulls. The consumer may add elements, and those are drained in the same pass.
        while (queue.size() > 0) {
            T elem = queue.poll();
            if (elem != null)
                c.run(elem);
        }
    }

    public static void runOnMain(Runnable r) {
        // Off the main thread r is queued at the back of the main looper; on the main thread it
        // runs immediately and synchronously.
        if (!isMainThread()) {
            instance.mainHandler.post(r);
        } else {
            r.run();
        }
    }

    public static <T, U> void forEachInstanceSafe(@Nullable Collection<T> collection,
                                                  @NonNull Class<U> instanceClass,
                                                  @NonNull Consumer<U> c) {
        if (collection == null) return;
        runSafely(() -> forEachInstance(collection, instanceClass, c));
    }

    public static <T, U> void forEachInstance(Collection<T> collection,
                                               Class<U> instanceClass, Consumer<U> c) throws ConcurrentModificationException {
        for (T elem : collection) {
            if (instanceClass.isInstance(elem)) {
                // The cast is unchecked but safe in practice, because isInstance has just
                // confirmed the runtime type.
                c.run((U) elem);
            }
        }
    }

    public static void runOnMainFront(Runnable r) {
        if (!isMainThread()) {
            // Off the main thread, postAtFrontOfQueue makes r the next message the main looper
            // handles, ahead of anything already queued.
            instance.mainHandler.postAtFrontOfQueue(r);
        } else {
            r.run();
        }
    }

    public static <T, U> boolean anyInstanceMatching(@Nullable List<T> list,
                                                     @NonNull Class<U> instanceClass,
                                                     @NonNull Predicate<U> predicate) {
        if (list == null) return false;
        // Scans from the last index to the first and stops at the first instance the predicate
        // accepts. It does not re-check the size, so the list must not shrink during the scan.
        for (int i = list.size() - 1; i >= 0; i--) {
            T obj = list.get(i);
            if (instanceClass.isInstance(obj)) {
                if (predicate.run((U) obj)) return true;
            }
        }
        return false;
    }

    public static void runOnMainDelayed(long delayMillis, Runnable r) {
        // A zero or negative delay posts without delay, or runs inline when already on the main
        // thread.
        if (delayMillis <= 0L) {
            runOnMain(r);
        } else {
            instance.mainHandler.postDelayed(r, delayMillis);
        }
    }

    public static <T> void forEachReversed(@Nullable List<T> l, @NonNull Consumer<T> c) {
        if (l == null) return;
        for (int i = l.size() - 1; i >= 0; i--) {
            // The size is re-checked on each step, so if the consumer removes items, indexes that
            // fell off the end are skipped instead of throwing. Null elements are skipped.
            if (l.size() > i) {
                if (l.get(i) != null)
                    c.run(l.get(i));
            }
        }
    }

    public static long clampLong(long value, long min, long max) {
        // With min 0 and max 10, a value of 15 gives 10 and -3 gives 0. If min exceeds max, the
        // result is always min.
        return Math.max(min, Math.min(value, max));
    }

    public static <T> void consumeAll(@NonNull Queue<T> queue, @NonNull Consumer<T> consumer) {
        Queue<T> elems;
        // The copy and the clear happen under the queue's own monitor. Producers that lock the
        // same object therefore cannot add between them, and the consumer later runs without
        // holding that lock.
        synchronized (queue) {
            elems = new LinkedBlockingQueue<>(queue);
            queue.clear();
        }
        drainQueueSafe(elems, consumer);
    }

    public static boolean isProviderRegistered(@Nullable Context context,
                                               @Nullable Class<? extends ContentProvider> providerClass) {
        if (context == null || providerClass == null) return false;
        // Matching is by substring: a provider counts when this class's full name contains the
        // registered name. For example, a class named p.q.MyProvider matches a registered name of
        // MyProvider or q.MyProvider.
        final String claimedProviderName = providerClass.getName();
        try {
            List<ProviderInfo> contentProviderList =
                    context.getPackageManager().queryContentProviders(context.getPackageName(), android.os.Process.myUid(), 0);
            if (contentProviderList == null) return false;
            for (ProviderInfo providerInfo : contentProviderList) {
                if (claimedProviderName.contains(providerInfo.name)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure while querying the PackageManager is reported as registered.
            return true;
        }
        return false;
    }

    public static <T> boolean removeIfMatching(Collection<T> collection, Filter<T> filter) {
        return testSafely(() -> removeIfMatch(collection, filter));
    }

    private static void runSafely(ThrowingRunnable th) {
        // Only ConcurrentModificationException is swallowed here. Other exceptions, including
        // those thrown by the caller's lambdas, propagate.
        try {
            th.run();
        } catch (ConcurrentModificationException ignored) {
        }
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static boolean testSafely(ThrowingBooleanTask th) {
        try {
            // A swallowed ConcurrentModificationException makes the result false, just as if
            // nothing matched.
            return th.run();
        } catch (ConcurrentModificationException ignored) {
        }
        return false;
    }

    private static <T> boolean removeIfMatch(Collection<T> collection, Filter<T> filter) throws ConcurrentModificationException {
        boolean removed = false;
        Iterator<T> it = collection.iterator();
        while (it.hasNext()) {
            T e = it.next();
            if (filter.test(e)) {
                // Removal goes through the iterator so the iteration itself stays valid. The
                // collection still has to support Iterator.remove.
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Returns the elements found only in the first collection and those found only in the second one.
     */
    public static <T> Pair<List<T>, List<T>> partition(Collection<T> first, Collection<T> second) {
        // The empty sides returned below are immutable, while the non-empty sides are fresh
        // ArrayLists.
        List<T> emptyList = Collections.emptyList();
        if (first == null) {
            if (second != null) {
                return Pair.of(emptyList, new ArrayList<>(second));
            }
            return Pair.of(emptyList, emptyList);
        }
        if (second == null) {
            return Pair.of(new ArrayList<>(first), emptyList);
        }

        List<T> firstUnique = new ArrayList<>();
        List<T> secondUnique = new ArrayList<>();
        // An element is kept only if the other collection lacks it and it has not already been
        // kept, so duplicates collapse. With first [1, 2, 2, 3] and second [3, 4], the result is
        // ([1, 2], [4]). Both contains calls scan lists, so the cost grows with the product of the
        // sizes.
        filterInto(firstUnique, first, e -> isNewToFirst(second, firstUnique, e));
        filterInto(secondUnique, second, e -> isNewToSecond(first, secondUnique, e));

        return Pair.of(firstUnique, secondUnique);
    }

    private static boolean isNewToFirst(Collection<?> secondList, List<?> uniqueList, Object element) {
        return !secondList.contains(element) && !uniqueList.contains(element);
    }

    public static <T, U> void mapInto(@Nullable Collection<T> src, @Nullable Collection<U> dst,
                                      @NonNull Mapper<T, U> mapper) {
        if (dst == null || src == null) return;
        for (T elem : src) {
            dst.add(mapper.apply(elem));
        }
    }

    public static <K, V> boolean removeValuesSafe(@NonNull Map<K, V> map, Filter<V> filter) {
        return testSafely(() -> removeValuesIf(map, filter));
    }

    /**
     * Runs the mapper on the main thread and blocks the caller until it has finished.
     */
    public static <T, U> U callOnMain(T input, U defaultValue, Mapper<T, U> mapper) {
        // On the main thread the mapper runs inline; waiting here for a main-looper post would
        // block forever.
        if (isMainThread()) return mapper.apply(input);
        final AtomicBoolean hasValue = new AtomicBoolean(false);
        final Object mutex = new Object();
        final Holder<U> holder = new Holder<>();
        // The task goes to the front of the main queue to shorten the caller's wait. The value is
        // written before the flag is set under the mutex, so a waiter that sees the flag also sees
        // the value.
        runOnMainFront(new Runnable() {
            @Override
            public void run() {
                holder.value = mapper.apply(input);
                synchronized (mutex) {
                    hasValue.set(true);
                    mutex.notifyAll();
                }
            }
        });

        synchronized (mutex) {
            // Checking the flag under the same mutex the poster locks means a notify that arrives
            // before this wait is not lost.
            if (!hasValue.get()) {
                try {
                    mutex.wait();
                } catch (InterruptedException e) {
                    // If the waiting thread is interrupted, it gives up and returns defaultValue,
                    // while the mapper may still run on the main thread afterwards.
                    return defaultValue;
                }
            }
            // If the wait returns before the flag is set, defaultValue is returned instead of the
            // holder's contents.
            return hasValue.get() ? holder.value : defaultValue;
        }
    }

    private static boolean removeValuesIf(Map<?, ?> map, Filter<?> filter) throws ConcurrentModificationException {
        boolean result = false;
        // The values view is used so that removing through its iterator drops the whole key-value
        // entry from the map.
        Collection<Object> values = (Collection<Object>) map.values();
        Iterator<Object> it = values.iterator();
        while (it.hasNext()) {
            Object value = it.next();
            if (((Filter<Object>) filter).test(value)) {
                result = true;
                it.remove();
            }
        }
        return result;
    }

    private static <T> boolean containsInstance(Collection<T> collection,
                                                Class<?> instanceClass) throws ConcurrentModificationException {
        for (T elem : collection) {
            if (instanceClass.isInstance(elem)) {
                return true;
            }
        }
        return false;
    }

    public interface Mapper<Param, Result> {
        Result apply(Param p);
    }

    public interface Predicate<T> {
        boolean run(T t);
    }

    public interface BiConsumer<K, V> {
        void accept(K k, V v);
    }

    /**
     * Carries the main-thread result back to the caller of callOnMain; it is read only after
     * hasValue is seen to be true.
     */
    private static class Holder<U> {
        private U value;
    }

    private static boolean isNewToSecond(Collection<?> firstList, List<?> secondUnique, Object element) {
        return !firstList.contains(element) && !secondUnique.contains(element);
    }

    public interface Consumer<T> {
        void run(T t);
    }

    public static <T, U extends T> List<U> filterInstances(@Nullable Collection<T> collection,
                                                           @NonNull Class<U> instanceClass) {
        List<U> list = new ArrayList<>();
        if (collection == null) return list;
        // If a concurrent modification interrupts the scan, the list is returned with whatever
        // instances were collected before the failure.
        runSafely(() -> collectInstances(collection, instanceClass, list));
        return list;
    }

    private static <T, U> void collectInstances(Collection<T> collection,
                                                Class<U> instanceClass, List<U> list) throws ConcurrentModificationException {
        for (T elem : collection) {
            if (instanceClass.isInstance(elem)) {
                list.add((U) elem);
            }
        }
    }

    public static Exception asException(Throwable th) {
        // Returns null whenever the app is not flagged debuggable, so logException passes no
        // throwable in that case. A Throwable that is not an Exception is wrapped as the cause of
        // a new Exception.
        return isDebuggable()
                ? (th instanceof Exception)
                ? ((Exception) th)
                : new Exception(th)
                : null;
    }

    public static boolean hasFlags(int flags, int filter) {
        // True only when every bit of filter is set. With flags 0b0110, a filter of 0b0100 gives
        // true and 0b1001 gives false; a filter of 0 is always true.
        return (flags & filter) == filter;
    }

    private static Long threadTimeMillis(Object o) {
        // The argument is ignored; the parameter exists only to fit the Mapper shape used by
        // getThreadTimeMillis.
        return SystemClock.currentThreadTimeMillis();
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        // A null varargs array yields an empty mutable list, whereas a null element inside the
        // array is kept as an entry.
        if (elements == null) return new ArrayList<>();
        int size = elements.length;
        List<T> l = new ArrayList<>(size);
        for (T elem : elements) {
            l.add(elem);
        }
        return l;
    }

    public static <T extends Context> T findContext(@Nullable Context c,
                                                    @NonNull Class<T> contextClass) {
        return findContextOfType(c, contextClass, true);
    }

    public static <T extends Context> T findContextOfType(@Nullable Context c,
                                                          @NonNull Class<T> contextClass,
                                                          boolean checkAppContext) {
        if (c == null) return null;
        // The application context is checked first only when the requested type is an Application
        // subtype. Otherwise the walk below would never reach it, because base contexts do not
        // lead to the Application.
        if (checkAppContext && Application.class.isAssignableFrom(contextClass)) {
            if (contextClass.isInstance(c.getApplicationContext())) {
                return (T) c.getApplicationContext();
            }
        }
        Context curContext = c;
        // Follows getBaseContext down the wrapper chain and returns the first context of the
        // requested type, outermost first. It then tests the innermost non-wrapper context.
        while (curContext instanceof ContextWrapper) {
            if (contextClass.isInstance(curContext)) return (T) curContext;
            curContext = ((ContextWrapper) curContext).getBaseContext();
        }
        if (contextClass.isInstance(curContext)) return (T) curContext;
        return null;
    }

    public static <T, U extends T> U castIfInstance(T value, Class<U> valueClass) {
        // A null value returns null, because isInstance is false for null.
        return valueClass.isInstance(value) ? (U) value : null;
    }

    public static <T, U> void removeMappedSafe(@Nullable Collection<T> removeArg,
                                               @Nullable Collection<U> target,
                                               @NonNull Mapper<U, T> mapper) {
        if (removeArg == null || target == null) return;
        // The arguments are swapped on purpose to match removeMapped: each element of target is
        // mapped, and the result is removed from removeArg.
        runSafely(() -> removeMapped(target, removeArg, mapper));
    }

    public static <K, V> K findKeyByValue(Map<K, V> map, V value) {
        if (map == null) return null;
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // Returns the key of the first entry, in the map's iteration order, whose value equals
            // the given one. A null value matches the first entry whose value is null.
            if (safeEquals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public static <T extends Context> T findContextAny(@Nullable Context c,
                                                       @NonNull Class<?> contextClass) {
        return locateContext(c, contextClass, true);
    }

    public static Intent addNewTaskFlag(@Nullable Context c, @Nullable Intent i) {
        if (i == null) return null;
        if (c == null) return i;
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        // Activities get a zero flag, which leaves the intent unchanged.
        return i.addFlags(c instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static <T, U> void removeMapped(Collection<T> source, Collection<U> dst, Mapper<T, U> mapper) throws ConcurrentModificationException {
        for (T elem : source) {
            dst.remove(mapper.apply(elem));
        }
    }

    public static void removeFromMain(Runnable r) {
        instance.mainHandler.removeCallbacks(r);
    }

    /**
     * Cancels a pending delayed task and removes it from the background handler.
     */
    public static void removeFromBackground(Runnable r) {
        synchronized (instance.pendingTasks) {
            // Cancels the tracked future only if one is still recorded for r. Tasks already
            // finished or untracked by runAndUntrack are simply not found.
            ifNotNull(instance.pendingTasks.get(r), future -> cancelFuture(future));
        }
        instance.bgHandler.removeCallbacks(r);
        // Pruning after the cancel drops the entry that was just cancelled.
        removeFinishedTasks();
    }

    public static void postToMain(Runnable r) {
        instance.mainHandler.post(r);
    }

    public static void postToMainFront(Runnable r) {
        instance.mainHandler.postAtFrontOfQueue(r);
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        // A null array yields an empty set; duplicate elements collapse according to their equals
        // and hashCode.
        if (elements == null) return new HashSet<>();
        int size = elements.length;
        Set<T> s = new HashSet<>(size);
        for (T elem : elements) {
            s.add(elem);
        }
        return s;
    }

    public static boolean computeDebuggable(@NonNull Context context) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Writes the shared flag every time, bypassing the once-only guard in initDebuggable.
        instance.debuggable = debuggable;
        return debuggable;
    }

    public static boolean isDebuggable() {
        return instance.debuggable;
    }

    public static Throwable createTrimmedThrowable() {
        // Returns null when the app is not debuggable, so callers must handle a null result.
        if (!isDebuggable()) return null;
        Throwable th = new Throwable();
        th.fillInStackTrace();
        StackTraceElement[] stack = th.getStackTrace();
        if (stack.length > 0) {
            // Drops element 0, the frame of this method, so the trace starts at the caller.
            StackTraceElement[] trimmedStack = new StackTraceElement[stack.length - 1];
            System.arraycopy(stack, 1, trimmedStack, 0, trimmedStack.length);
            th.setStackTrace(trimmedStack);
        }
        return th;
    }

    public static <T, U extends T> U firstInstance(Collection<T> collection, Class<U> instanceClass) {
        if (collection == null) return null;
        // Collects every matching instance only to take the first one, in the collection's
        // iteration order.
        Collection<U> filtered = filterInstances(collection, instanceClass);
        return filtered.size() > 0 ? filtered.iterator().next() : null;
    }

    public static void setWebViewDataSuffix(Context context) {
        if (context == null) return;
        // Applies only in processes other than the main one, so each secondary process gets its
        // own WebView data directory.
        if (BuildFlags.hasProcessNameApi && !isMainProcess(context)) {
            String processName = getProcessName(context);
            String packageName = context.getPackageName();
            String suffix = processName.isEmpty() || packageName == null
                    ? "remoteprocess"
                    : processName.replace(packageName + ":", "");
            String finalSuffix = !TextUtils.isEmpty(suffix) ? suffix : "remoteprocess";
            try
            {
                // The platform rejects this call once a WebView has been used in the process, so
                // it has to run early. The failure is swallowed here.
                WebView.setDataDirectorySuffix(finalSuffix);
            } catch (Exception ignored) {
            }
        }
    }

    public static <T extends Context> T locateContext(@Nullable Context c,
                                                      @NonNull Class<?> contextClass,
                                                      boolean checkAppContext) {
        if (c == null) return null;
        // Behaves the same as findContextOfType but takes an unbounded Class, so the caller's
        // assignment decides the returned type.
        if (checkAppContext && Application.class.isAssignableFrom(contextClass)) {
            if (contextClass.isInstance(c.getApplicationContext())) {
                return (T) c.getApplicationContext();
            }
        }
        Context curContext = c;
        while (curContext instanceof ContextWrapper) {
            if (contextClass.isInstance(curContext)) return (T) curContext;
            curContext = ((ContextWrapper) curContext).getBaseContext();
        }
        if (contextClass.isInstance(curContext)) return (T) curContext;
        return null;
    }

    public static <T> void runSynchronized(@Nullable T synchronizable,
                                           @NonNull Consumer<T> action) {
        if (synchronizable == null) return;
        // Runs the action while holding the object's own monitor, so it is serialized with any
        // other code that locks the same object.
        synchronized (synchronizable) {
            action.run(synchronizable);
        }
    }

    public static String getStringExtraOf(@Nullable Intent intent, String name) {
        return OptionalValue.of(intent)
                .map(i -> i.getStringExtra(name))
                .orElse("");
    }

    public static String getAction(@Nullable Intent intent) {
        return OptionalValue.of(intent)
                .map(Intent::getAction)
                .orElse("");
    }

    public static <T, U> U mapNonNullOr(@Nullable T value, @Nullable U fallback,
                                        @NonNull Mapper<T, U> mapper) {
        return value != null ? mapper.apply(value) : fallback;
    }

    public static double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }

    public static double inverseLerp(double start, double end, double value) {
        double delta = end - start;
        // With start 10, end 20 and value 15 the result is 0.5, and values outside the range give
        // results below 0 or above 1. With a zero span, the result is 1 if value equals start and
        // 0 otherwise.
        return delta == 0 ? (value == start ? 1 : 0) : (value - start) / delta;
    }

    public static int clampInt(int value, int min, int max) {
        // Same rule as clampLong: if min exceeds max, min wins.
        return Math.max(min, Math.min(value, max));
    }

    public static <K, V> V getOrDefaultValue(@Nullable Map<K, V> map, K key, @Nullable V fallback) {
        if (map == null) return fallback;
        V val = map.get(key);
        // A key mapped to null is treated like a missing key and yields the fallback.
        return val == null ? fallback : val;
    }

    public static void logException(Throwable th) {
        Logger.logErrorWithThrowable("BGNUtils", "Exception caught.", asException(th));
    }

    public static void logDebug(String msg) {
        Logger.logDebug("BGNUtils", msg);
    }

    public static <K, V> V getOrCreate(@Nullable Map<K, V> map, K key, @NonNull Supplier<V> supplier) {
        // With a null map, a fresh value is built and returned but stored nowhere, so each call
        // creates a new one.
        if (map == null) return supplier.get();
        V value = map.get(key);
        if (value == null) {
            // A stored null is treated as absent, so the supplier runs again and overwrites it.
            map.put(key, value = supplier.get());
        }
        return value;
    }

    public static <T, U extends T> void runIfInstance(T value, Class<U> valueClass, Consumer<U> consumer) {
        if (valueClass.isInstance(value)) consumer.run((U) value);
    }

    public static <T> boolean ifNotNull(T value, Consumer<T> consumer) {
        if (value != null) {
            consumer.run(value);
            return true;
        }
        return false;
    }

    public static boolean openUrl(@Nullable Context c, String url, boolean newTask) {
        if (c == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(newTask ? Intent.FLAG_ACTIVITY_NEW_TASK : 0);
        intent = addNewTaskFlag(c, intent);
        try {
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.logErrorWithThrowable("BGNUtils", "Error while opening link: " + url, e);
            if (e instanceof ActivityNotFoundException && url.startsWith("market://")) {
                url = url.replace("market://", "https://play.google.com/store/apps/");
                return openUrl(c, url, newTask);
            } else if (countActivities(c, intent) > 0) {
                return startChooser(c, intent);
            } else {
                runOnMain(() -> showNoAppToast(c));
            }
        }
        return false;
    }

    public static boolean isMainProcess(@Nullable Context context) {
        // A null context or an empty package name is treated as the main process.
        if (context == null) return true;
        String packageName = context.getPackageName();
        if (TextUtils.isEmpty(packageName)) return true;
        String processName = getProcessName(context);
        return processName.equals(packageName);
    }

    public static String getProcessName(@Nullable Context context) {
        if (BuildFlags.hasProcessNameApi) {
            // A null from the platform API is turned into an empty string, so callers can call
            // equals and isEmpty on the result without a null check.
            String result = Application.getProcessName();
            return result == null ? "" : result;
        } else {
            if (context == null) return "";
            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return "";
            final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
            if (runningAppProcesses == null) return "";

            String processName = "";
            final int pid = android.os.Process.myPid();
            String currentPkgName = context.getPackageName();
            if (TextUtils.isEmpty(currentPkgName)) return "";

            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                // Finds the running-process entry whose pid matches this process and uses its
                // name, or an empty string if none matches.
                if (info != null && info.pid == pid) {
                    processName = info.processName == null ? "" : info.processName;
                    break;
                }
            }
            return processName;
        }
    }

    private static void showNoAppToast(@NonNull Context c) {
        Toasts.makeText(c, R.string.no_app_found, Toast.LENGTH_SHORT).show();
    }

    public static boolean sleepOffMain(long millis) {
        // Refuses to sleep on the main thread and returns false, so it can never stall the UI. An
        // interrupt during the sleep also gives false.
        if (isMainThread()) return false;
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException ignored) {
        }
        return false;
    }

    private static void showNoChooserToast(@NonNull Context c) {
        Toasts.makeText(c, R.string.chooser_failed, Toast.LENGTH_SHORT).show();
    }

    public static String format(String format, Object... args) {
        // Locale.US keeps the output the same on every device, so 1.5 formats as 1.5 rather than
        // 1,5.
        return String.format(Locale.US, format, args);
    }

    public static String truncate(String val, int maxLen) {
        // Returns the first maxLen characters when the string is longer, for example ("abcdef", 3)
        // gives abc, and returns shorter strings and null unchanged.
        return val == null ? null : val.length() > maxLen ? val.substring(0, maxLen) : val;
    }

    public static @Nullable Context unwrapContext(@Nullable Context c) {
        Context result = c;
        while (result instanceof ContextWrapper) {
            // Strips every wrapper layer and returns the innermost base context, or null when
            // given null.
            result = ((ContextWrapper) result).getBaseContext();
        }
        return result;
    }

    public static <T> T takeValue(@Nullable MutableValue<T> mutableValue, boolean clear) {
        if (mutableValue == null) return null;
        T val = mutableValue.getValue();
        // The value is read before the optional clear, so the caller still receives it.
        if (clear) mutableValue.clear();
        return val;
    }

    public static int countActivities(@Nullable Context context, @Nullable Intent intent) {
        if (context == null || intent == null) return 0;
        try {
            // Returns how many activities can resolve the intent. Any failure of the query counts
            // as zero.
            return context.getPackageManager().queryIntentActivities(intent, 0).size();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean startChooser(Context c, Intent intent) {
        // Wraps the intent in a system chooser titled link, so the user can pick among the
        // resolving apps.
        Intent wrapperIntent = Intent.createChooser(intent, "link");
        try {
            c.startActivity(wrapperIntent);
            return true;
        } catch (Exception e) {
            Logger.logErrorWithThrowable("BGNUtils", "Error while opening chooser for intent " + intent, e);
            runOnMain(() -> showNoChooserToast(c));
        }
        return false;
    }

    public static String bytesToString(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.logErrorWithThrowable("BGNUtils", "Error while creating string from byte array.", e);
            return "";
        }
    }

    public static String describeObject(Object obj) {
        if (obj == null) return "";
        return obj.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(obj));
    }

    public static void throwOnNewThread(Throwable throwable) {
        // The RuntimeException is thrown on a new thread, so it reaches that thread's
        // uncaught-exception handling rather than the caller's stack.
        new Thread(() -> rethrowUnchecked(throwable)).start();
    }

    public static long getThreadTimeMillis() {
        // Runs the clock read through callOnMain, so it reports the main thread's CPU time and
        // blocks the caller until the main looper handles it. It returns 0 if the waiting thread
        // is interrupted.
        return callOnMain(null, 0L, AppUtils::threadTimeMillis);
    }

    private static void rethrowUnchecked(Throwable th) {
        throw new RuntimeException(th);
    }

    public static <T> boolean filterInto(Collection<T> dst, Collection<T> source, Filter<T> filter) {
        // Returns true if at least one element was copied. A concurrent modification makes it
        // return false, even though some elements may already have been added to dst.
        return testSafely(() -> copyMatching(source, filter, dst));
    }

    public static <T, U extends T, V> V mapIfInstanceOr(T mapArg, Class<U> instanceClass,
                                                        V defaultValue, Mapper<U, V> mapper) {
        return instanceClass.isInstance(mapArg) ? mapper.apply((U) mapArg) : defaultValue;
    }

    private static <T> boolean copyMatching(Collection<T> source, Filter<T> filter, Collection<T> dst) throws ConcurrentModificationException {
        boolean result = false;
        for (T el : source) {
            if (filter.test(el)) {
                result = true;
                dst.add(el);
            }
        }
        return result;
    }

    public static <T> boolean anyMatchingReversed(@Nullable List<T> collection,
                                                  @NonNull Predicate<T> predicate) {
        if (collection == null) return false;
        for (int i = collection.size() - 1; i >= 0; i--) {
            // The size is re-checked each step so a list shrinking during the scan skips stale
            // indexes instead of throwing. Null items are never passed to the predicate.
            if (collection.size() <= i) continue;
            T item = collection.get(i);
            if (item != null && predicate.run(item))
                return true;
        }
        return false;
    }

    public interface Equality<T> {
        boolean equals(T t1, T t2);
    }

    public interface Filter<T> {
        boolean test(T element);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            mainHandler.removeCallbacksAndMessages(null);
            // Stops the pool from accepting new tasks and lets queued ones finish. Failures during
            // cleanup are ignored so super.finalize still runs.
            executor.shutdown();
        } catch (Throwable th) {
            // Ignore
        }
        super.finalize();
    }


    private interface ThrowingBooleanTask {
        /**
         * Declaring the exception makes the runSafely and testSafely lambdas show which exception
         * the wrappers swallow.
         */
        boolean run() throws ConcurrentModificationException;
    }

    private interface ThrowingRunnable {
        void run() throws ConcurrentModificationException;
    }

    public interface Supplier<T> {
        T get();
    }

}
