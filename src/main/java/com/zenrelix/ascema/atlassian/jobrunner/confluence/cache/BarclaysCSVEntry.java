package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

/**
 * One row of the space admins CSV: a space key and the email of one of its admins. The two
 * columns are told apart by the "@" of the email, so either order is read. A row without an email
 * keeps a null email, so it can be dropped.
 */
public class BarclaysCSVEntry {
    private final String spaceName;
    private final String email;

    public BarclaysCSVEntry(String first, String second) {
        // Swapped only when the first value alone holds "@"; when both or neither do, the first is
        // the space key and the email is the second or null.
        if (isEmail(first) && !isEmail(second)) {
            this.email = first;
            this.spaceName = second;
        } else {
            this.spaceName = first;
            this.email = isEmail(second) ? second : null;
        }
    }

    private static boolean isEmail(String s) {
        return s != null && s.contains("@");
    }

    public String getSpaceName() {
        return spaceName;
    }

    public String getEmail() {
        return email;
    }
}
