package com.valsalor.netoptimizer.fragments.MainFragments.connectedview;

/**
 * A span range in a text: start inclusive, end exclusive.
 */
class IdCallback {
    private final int start;
    private final int end;

    IdCallback(int start, int end) {
        this.start = start;
        this.end = end;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }
}
