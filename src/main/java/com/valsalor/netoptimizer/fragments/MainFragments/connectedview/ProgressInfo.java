package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

/**
 * The progress card's values: the suggestions left, the optimization progress (0 to 1) and the
 * progress it animates from.
 */
public class ProgressInfo {
    private final int count;
    private final float progress;
    private final float previousProgress;

    public ProgressInfo(int count, float progress, float previousProgress) {
        this.count = count;
        this.progress = progress;
        this.previousProgress = previousProgress;
    }

    public int getCount() {
        return count;
    }

    public float getProgress() {
        return progress;
    }

    public float getPreviousProgress() {
        return previousProgress;
    }
}
