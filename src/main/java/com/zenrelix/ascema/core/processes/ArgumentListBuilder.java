/*
 * Arguments keep the order they were added in. toList returns a copy, so later adds do not change
 * a list already taken. toString joins them with single spaces and adds no quoting.
 */
package com.zenrelix.ascema.core.processes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects the arguments of a command line, in order.
 */
public class ArgumentListBuilder {

    private final List<String> args = new ArrayList<>();

    public void add(String arg) {
        args.add(arg);
    }

    public void add(String... more) {
        args.addAll(Arrays.asList(more));
    }

    public List<String> toList() {
        return new ArrayList<>(args);
    }

    @Override
    public String toString() {
        return String.join(" ", args);
    }
}
