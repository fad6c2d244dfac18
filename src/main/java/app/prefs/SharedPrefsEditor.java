/*
 * Wraps a platform SharedPreferences.Editor: each put, remove or clear goes to the delegate at
 * once and is also recorded in pendingValues, with the editor itself as a removal marker. On
 * commit or apply, the recorded edits are first published to the wrapper's in-memory values map
 * with change notifications. The delegate is then committed off the main thread while holding a
 * per-name in-process lock and an OS lock on a lock file, so other writers of the same prefs wait.
 * apply runs commit on the wrapper's executor and reports the result through an optional callback.
 * A 15 second timer interrupts a thread stuck waiting for the file lock.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.util.Log;

import app.support2.AppUtils;
import app.support2.Logger;
import app.support2.ResultCallback;
import app.support2.ValueCallable;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

public class SharedPrefsEditor implements SharedPreferences.Editor
{
    /**
     * Receives every edit immediately; its commit is what writes them to storage.
     */
    private final SharedPreferences.Editor delegate;
    private final SharedPrefsWrapper prefs;
    /**
     * Edits awaiting publication to prefs.values, keyed by preference key; a value equal to this
     * editor means remove, so a later put on the same key replaces a pending removal and vice
     * versa.
     */
    private final Map<String, Object> pendingValues = new HashMap<>();
    /**
     * Guards pendingValues and clearPending between edit calls and publish steps.
     */
    private final Object editLock = new Object();
    /**
     * Serializes file-locked commits from this editor so only one runs at a time.
     */
    private final Object commitLock = new Object();
    private final String prefName;
    /**
     * Set by clear() and reset when published. While it is set, the next publish empties
     * prefs.values before publishing pendingValues.
     */
    private boolean clearPending = false;
    /**
     * True from the start of applyWithCallback until its background commit finishes; commitChanges
     * reads it to run the commit task inline.
     */
    private volatile boolean applying = false;
    /**
     * Timer that interrupts a thread blocked on the file lock; scheduling cancels the previous one
     * first, so at most one is kept.
     */
    private Future<?> lockReleaseFuture;

    public SharedPrefsEditor (final SharedPrefsWrapper prefs, final String name, final SharedPreferences.Editor delegate) {
        this.delegate = delegate;
        this.prefs = prefs;
        this.prefName = name;
    }

    /**
     * Commits the given editor synchronously; only on success and only for multi-process prefs are
     * listeners notified, by prefs name when byName is set, otherwise by wrapper instance.
     * commit() passes false.
     */
    private boolean commitEditor(final SharedPreferences.Editor editor, final boolean byName) {

        final boolean success = editor.commit();
        if(success) {
            if (prefs.multiProcess) {
                final PrefsChangeNotifier notifyInstance = PrefsChangeNotifier.getInstance();
                if (byName) {
                    notifyInstance.notifyNameChanged(prefs.name);
                } else {
                    notifyInstance.notifyWrapperChanged(prefs);
                }
            }
        }
        return success;
    }

    /**
     * Cancels any earlier timer, then arms one that interrupts waitThread after 15 seconds,
     * bounding how long fileChannel.lock() can block.
     */
    private void scheduleLockReleaseFuture (final Thread waitThread) {
        cancelLockReleaseFuture(true);
        lockReleaseFuture = SharedPrefsWrapper.lockReleaseExecutor().schedule(() -> {
            interruptLockThread(waitThread);
        }, 15L, TimeUnit.SECONDS);
        new StringBuilder("scheduleLockReleaseFuture: Scheduled to lock the file for preferences ").append(prefName);
    }

    /**
     * Interrupts the thread that is waiting for the file lock.
     * @param waitThread The thread that is waiting for lock to be released.
     */
    private void interruptLockThread (final Thread waitThread) {
        Log.w("SharedPrefsWrapper", "scheduleLockReleaseFuture: Executing to interrupt the lock thread. Pref name: " + prefName);
        waitThread.interrupt();
        // Runs inside the timer task itself, so cancel(false) only clears the field without
        // interrupting this thread.
        cancelLockReleaseFuture(false);
    }

    /**
     * This function just exists to make sure if we have setup a lock wait timer, we should properly cancel it when our wait is over.
     * @param mayInterruptIfRunning Does it need to interrupt lock ?
     */
    private void cancelLockReleaseFuture(boolean mayInterruptIfRunning) {
        // With no timer scheduled the field is null and the resulting exception is swallowed; the
        // field is cleared in every case.
        try {
            lockReleaseFuture.cancel(mayInterruptIfRunning);
            new StringBuilder("cancelLockReleaseFuture: Lock release future canceled for prefs: ").append(prefName);
        } catch (Exception ex) {
            // ignored
        } finally {
            lockReleaseFuture = null;
        }
    }

    /**
     * Runs toRun while holding the in-process lock for prefName and an exclusive OS lock on the
     * lock file. Returns false on the main thread, when the in-process lock is not obtained within
     * 5 seconds, or when no run succeeds before the deadline; returns true without running toRun
     * if no lock file exists.
     */
    private boolean runWithFileLock(final Runnable toRun) {
        if(SharedPrefsWrapper.isNotMainThread()) {
            final Lock currentLock = SharedPrefsWrapper.getFileLock(prefName);
            boolean isMyTurn = false;
            try {
                // File locks are held per JVM, so threads of this process are serialized here
                // before any of them touches the file lock.
                isMyTurn = currentLock.tryLock(5L, TimeUnit.SECONDS);
                if (isMyTurn) {
                    FileLock lockObject = null;
                    try {
                        // The lock file is created lazily; if creation fails, the next check skips
                        // locking altogether.
                        if (!prefs.lockFileCreated) {
                            prefs.createLockFile();
                        }
                        if (prefs.lockFileCreated) {
                            /*
                             * The call to lock can block; a timer interrupts the waiting thread after 15 seconds.
                             * Failed attempts are retried every 100 ms until 15 seconds have passed.
                             */
                            boolean acquired;
                            final File fileToLock = new File(SharedPrefsWrapper.getLockDir(), prefs.lockFileName);
                            // Deadline for the retry loop: with 100 ms sleeps between failed
                            // attempts this allows about 150 attempts if each fails at once.
                            final long waitTill = android.os.SystemClock.elapsedRealtime() + (15L * 1000);
                            do {
                                acquired = false;
                                try (RandomAccessFile file = new RandomAccessFile(fileToLock, "rw"); FileChannel fileChannel = file.getChannel()) {
                                    // Armed before the blocking lock(); an interrupt during lock()
                                    // closes the channel and lands in the catch, and the still-set
                                    // interrupt flag makes the sleep below throw, ending the loop.
                                    scheduleLockReleaseFuture(Thread.currentThread());
                                    lockObject = fileChannel.lock();
                                    // Cancelled right after lock() returns so the timer cannot
                                    // interrupt toRun.
                                    cancelLockReleaseFuture(true);
                                    if (lockObject != null) {
                                        Logger.logVerbose("SharedPrefsWrapper", "Lock acquired for prefs " + prefName + ", writing to file...");
                                        // Runs while the OS lock is held; an exception from toRun
                                        // is handled like a failed attempt and retried, and
                                        // acquired becomes true only if it returns normally.
                                        toRun.run();
                                        acquired = true;
                                        break;
                                    } else {
                                        Logger.logVerbose("SharedPrefsWrapper", "Lock not acquired for prefs " + prefName + ", somebody else has it.");
                                    }
                                } catch (Throwable ex) {
                                    if(AppUtils.isDebuggable()) {
                                        Logger.logErrorWithThrowable("SharedPrefsWrapper", "Error while acquiring lock for prefs " + prefName + ".", ex);
                                    }
                                    cancelLockReleaseFuture(true);
                                } finally {
                                    // Releases the OS lock on every path out of the attempt;
                                    // release errors are ignored.
                                    if(lockObject != null) {
                                        try {
                                            lockObject.release();
                                        } catch (Throwable ex) {
                                            // ignored
                                        }
                                    }
                                }
                                try {
                                    // Pause between attempts; an interrupt here stops retrying and
                                    // returns acquired as false.
                                    Thread.sleep(100L);
                                } catch (InterruptedException e) {
                                    Logger.logError("SharedPrefsWrapper", "thread interrupted for prefs " + prefName + ".");
                                    break;
                                }
                            } while(android.os.SystemClock.elapsedRealtime() <= waitTill);
                            return acquired;
                        }
                        // No lock file could be created, nothing is written
                        return true;
                    } finally {
                        // Releases the in-process lock on every exit from the inner block,
                        // including the returns.
                        currentLock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                if (AppUtils.isDebuggable()) {
                    Log.e("SharedPrefsWrapper", "Failed to lock object for preferences " + prefName, e);
                }
            }
            // Reached when tryLock timed out or the wait was interrupted.
            return false;
        }
        // Main-thread calls never touch the file.
        return false;
    }

    /*
            Helper operations for edit operations
            --------------------------------
             */

    private void notifyRemoved(final String key) {
        // Reports a key wiped by clear() on the apply path; the caller has already emptied
        // prefs.values.
        SharedPrefsWrapper.notifyChange(prefName, key, null);
    }

    /**
     * Applies one pending edit to prefs.values and fires a change; a value equal to this editor or
     * null removes the key and reports null.
     */
    private void notifyPut(final String key, final Object value) {
        if(value == this || value == null) {
            prefs.values.remove(key);
            SharedPrefsWrapper.notifyChange(prefName, key, null);
        }
        else  {
            prefs.values.put(key, value);
            SharedPrefsWrapper.notifyChange(prefName, key, value);
        }
    }

    /**
     * Reports a key wiped by clear() on the commit path; the caller has already emptied
     * prefs.values.
     */
    private void notifyCleared(final String key) {
        SharedPrefsWrapper.notifyChange(prefName, key, null);
    }

    private void notifyPutToMap(final String key, final Object value) {
        //if the value is this editor instance, then it has to be marked as removed
        if(value == this || value == null) {
            prefs.values.remove(key);
            SharedPrefsWrapper.notifyChange(prefName, key, null);
        }
        else  {
            prefs.values.put(key, value);
            SharedPrefsWrapper.notifyChange(prefName, key, value);
        }
    }

    @Override
    public SharedPrefsEditor putStringSet (final String key, final Set<String> value) {
        // Recorded in the delegate for the disk write and in pendingValues for the in-memory
        // publish; a null set is later published as a removal.
        synchronized (editLock) {
            delegate.putStringSet(key, value);
            pendingValues.put(key, value);
        }
        return this;
    }

    @Override
    public SharedPrefsEditor remove (final String key) {
        synchronized (editLock) {
            delegate.remove(key);
            // Publishing turns this marker into a removal from prefs.values with a null
            // notification.
            pendingValues.put(key, this);
        }
        return this;
    }

    @Override
    public void apply() {
        applyWithCallback(null);
    }

    @Override
    public boolean commit() {
        // Changes are reported per wrapper instance rather than by name.
        return commitChanges(false);
    }

    /**
     * Publishes the pending edits to the wrapper and commits the delegate while holding the file lock.
     * @param byName whether change listeners are notified by the prefs name.
     * @return boolean indicating if we were able to commit.
     */
    private boolean commitChanges(final boolean byName) {
        // Clear is published first, then pending edits, so clear().putInt("a", 1) leaves only a=1
        // in prefs.values.
        synchronized (editLock) {
            if (clearPending) {
                final Set<String> keysRemoved = new HashSet<>(prefs.values.keySet());
                prefs.values.clear();
                AppUtils.forEachNonNullSafe(keysRemoved, this::notifyCleared);
                clearPending = false;
            }
            AppUtils.forEachEntrySafe(pendingValues, this::notifyPutToMap);
            pendingValues.clear();
        }

        // The in-memory publish above still happens on the main thread; only the disk write is
        // skipped, and false is returned.
        if(!SharedPrefsWrapper.isNotMainThread()) {
            Logger.logVerbose("SharedPrefsWrapper", "commit called on main thread in the wrapper, returning...");
            return false;
        }
        /*
         * Runs directly while applying or off the main thread, otherwise it is submitted to the executor.
         */
        ValueCallable<Boolean> task = new ValueCallable<Boolean>() {
            private boolean commitDelegate(final boolean byName) {
                return commitEditor(delegate, byName);
            }

            @Override
            public Boolean call() {
                synchronized (commitLock) {
                    final boolean[] committed = {false};
                    // The array lets the lambda hand back the delegate result; the task yields
                    // true only if the file-locked run happened and the commit succeeded, so with
                    // no lock file (runWithFileLock returns true without running) it yields false.
                    return runWithFileLock(() -> committed[0] = commitDelegate(byName)) && committed[0];
                }
            }
        };
        if(applying || SharedPrefsWrapper.isNotMainThread()) {
            return task.call();
        } else {
            SharedPrefsWrapper.executor().submit(task);
            return true;
        }
    }

    /**
     * Apply with a callback for the result.
     * The result is true if the preferences were able to be saved correctly.
     * @param callback callback for the success of the save operation.
     */
    public void applyWithCallback (final ResultCallback<Boolean> callback) {
        // Publishes edits to prefs.values synchronously so readers see them at once, then queues
        // the disk write on the executor.
        synchronized (editLock) {
            // Set before the task is queued so the background commit runs its task inline.
            applying = true;
            if (clearPending) {
                final Set<String> keysRemoved = new HashSet<>(prefs.values.keySet());
                prefs.values.clear();
                AppUtils.forEachNonNullSafe(keysRemoved, this::notifyRemoved);
                clearPending = false;
            }
            AppUtils.forEachEntrySafe(pendingValues, this::notifyPut);
            pendingValues.clear();
            SharedPrefsWrapper.executor().execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Republishes pendingValues, which is empty unless edits arrived after the
                        // publish above, then writes under the file lock.
                        final boolean status = commit();
                        if (callback != null) {
                            callback.onResult(status);
                        }
                    } catch (Exception ex) {
                        if (callback != null) {
                            callback.onError("Failed to write data to preferences " + prefName, ex);
                        }
                    }
                    // Cleared once the write and the callback have run.
                    applying = false;
                }
            });
        }
    }

    @Override
    public SharedPrefsEditor clear() {
        synchronized (editLock) {
            delegate.clear();
            // Key wiping is deferred to the next publish, where it runs before pending edits
            // whatever the call order; putInt then clear still keeps the put.
            clearPending = true;
        }
        return this;
    }

    @Override
    public SharedPrefsEditor putBoolean(final String key, final boolean value) {
        synchronized (editLock) {
            delegate.putBoolean(key, value);
            // Boxed primitives are stored in pendingValues and published as they are.
            pendingValues.put(key, value);
        }
        return this;
    }

    @Override
    public SharedPrefsEditor putFloat(final String key, final float value) {
        synchronized (editLock) {
            delegate.putFloat(key, value);
            pendingValues.put(key, value);
        }
        return this;
    }

    @Override
    public SharedPrefsEditor putInt(final String key, final int value) {
        synchronized (editLock) {
            delegate.putInt(key, value);
            pendingValues.put(key, value);
        }
        return this;
    }

    @Override
    public SharedPrefsEditor putLong(final String key, final long value) {
        synchronized (editLock) {
            delegate.putLong(key, value);
            pendingValues.put(key, value);
        }
        return this;
    }

    @Override
    public SharedPrefsEditor putString(final String key, final String value) {
        synchronized (editLock) {
            delegate.putString(key, value);
            // A null string is published as a removal of the key.
            pendingValues.put(key, value);
        }
        return this;
    }
}
