/*
 * Host and path pair, ordered by plain concatenation of host then path, the same string
 * toConcatString gives. So ("a","bc") and ("ab","c") compare as 0.
 */
package com.zenrelix.ascema.endpointcommon.domain.actions;

public record HostAndPath(String host, String path) implements Comparable<HostAndPath> {

    @Override
    public int compareTo(final HostAndPath o) {
        final String s = host + path;
        final String ss = o.host + o.path;
        return s.compareTo(ss);
    }

    public String toConcatString() {
        return host + path;
    }
}
