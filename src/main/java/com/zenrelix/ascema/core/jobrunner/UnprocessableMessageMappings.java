package com.zenrelix.ascema.core.jobrunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The Apache POI library throws messages that are not suitable for user
 * display. We use this class to try and sanitise them.
 */
public class UnprocessableMessageMappings {

    /**
     * Keys must equal the library's message exactly; any other message passes through unchanged.
     */
    private static final Map<String, String> reasons = new HashMap<>();

    static {
        reasons.put("DRM encrypted document is not yet supported by Apache POI", "Unable to process: document is encrypted");
    }

    /**
     * Returns the friendly text when mapped, otherwise the input itself, including null.
     */
    public static String sanitise(final String msg) {
        return reasons.getOrDefault(msg, msg);
    }

}
