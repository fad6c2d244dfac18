/*
 * Tracks one ad request's flags and its load start time, measured with SystemClock.elapsedRealtime
 * so wall-clock changes do not affect it. Setters return this so calls can be chained. A load
 * counts as timed out once more than four minutes have passed since setLoadStarted(true).
 */
package ads;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

public class AdRequestState {
    /**
     * Four minutes, which is 240,000 ms.
     */
    private static final long TIMEOUT = TimeUnit.MINUTES.toMillis(4);

    private boolean loading = false, visible = false, failed = false,
            paused = false, closed = false, clicked = false;

    private long loadStartTime = 0L;
    private long lastTapTime = 0L;

    private AdRequestState() {

    }

    public static AdRequestState create() {
        return new AdRequestState();
    }

    public long getElapsedTime() {
        // Zero means no load is in progress. For example, a load started at 10,000 and read at
        // 250,500 gives 240,500 ms, just past TIMEOUT.
        return loadStartTime == 0L ? 0L : SystemClock.elapsedRealtime() - loadStartTime;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isTimedOut() {
        return loadStartTime != 0L && getElapsedTime() > TIMEOUT;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Leaves closed and paused as they were; clear also resets closed, and neither method touches
     * paused.
     */
    public AdRequestState reset() {
        setLoadStarted(false);
        visible = false;
        failed = false;
        clicked = false;
        return this;
    }

    public AdRequestState clear() {
        setLoadStarted(false);
        visible = false;
        failed = false;
        closed = false;
        clicked = false;
        loadStartTime = 0L;
        return this;
    }

    public AdRequestState setPaused(boolean paused) {
        this.paused = paused;
        return this;
    }

    public AdRequestState markTapTime() {
        this.lastTapTime = SystemClock.elapsedRealtime();
        return this;
    }

    /**
     * Starting records the current time; stopping zeroes it, which switches off both elapsed time
     * and the timeout.
     */
    public AdRequestState setLoadStarted(boolean loading) {
        this.loading = loading;
        if (loading) {
            this.loadStartTime = SystemClock.elapsedRealtime();
        } else {
            this.loadStartTime = 0L;
        }
        return this;
    }

    public AdRequestState setFailed(boolean failed) {
        this.failed = failed;
        return this;
    }

    public AdRequestState setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public AdRequestState setClosed(boolean closed) {
        this.closed = closed;
        return this;
    }

    /**
     * Closed and paused do not count here, so a closed ad with no load, display or failure is
     * idle.
     */
    public boolean isIdle() {
        return !loading && !visible && !failed;
    }
}
