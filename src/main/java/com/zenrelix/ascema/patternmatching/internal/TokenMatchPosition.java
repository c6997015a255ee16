package com.zenrelix.ascema.patternmatching.internal;

/**
 * Start and end offsets of a matched token, ordered by start then end so that matches can be kept
 * in a sorted set and the nearest one looked up.
 */
public class TokenMatchPosition implements Comparable<TokenMatchPosition> {

    /**
     * Public and mutable; changing these while the object sits in a sorted set breaks that set's
     * order.
     */
    public int start;
    public int end;

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public int compareTo(TokenMatchPosition o) {
        // Integer.compare avoids the overflow of subtracting. Equal start and end compare as 0, so
        // a sorted set keeps only one of two such positions.
        int c = Integer.compare(start, o.start);
        return c != 0 ? c : Integer.compare(end, o.end);
    }
}
