/*
 * Holds a label, an on/off flag and the elapsed time, formatted once when the object is built. The
 * getters only return those fixed values.
 */
package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class EventParam {
    @NonNull
    private final String label;

    //elapsed time as hh:mm:ss
    @NonNull
    private final String duration;

    //on/off
    private final boolean active;

    /**
     * The gap endTime − startTime, in milliseconds, becomes hh:mm:ss by subtracting whole hours
     * and whole minutes. For example, 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5
     * s, so "01:02:05". Hours are not capped, so 100 h prints as "100:00:00".
     */
    public EventParam(boolean active, @NonNull String label, long startTime, long endTime) {

        this.active = active;
        this.label = label;
        long duration = endTime - startTime;
        this.duration = String.format(Locale.getDefault(), "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
    }

    @NonNull
    public String getLabel() {
        return label;
    }

    @NonNull
    public String getDuration() {
        return duration;
    }

    public boolean getActive() {
        return active;
    }

}
