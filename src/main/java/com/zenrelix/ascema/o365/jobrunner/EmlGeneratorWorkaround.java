package com.zenrelix.ascema.o365.jobrunner;

import jakarta.activation.CommandMap;
import jakarta.activation.MailcapCommandMap;

/**
 * Registers the Jakarta mail content handlers on the JVM-wide default command map, so the MIME
 * messages built from Graph items can be written out as .eml; without them writing text or
 * multipart bodies can fail with no handler for the type.
 */
public class EmlGeneratorWorkaround {

    /**
     * Guarded by the class lock in load, so the handlers are added once per JVM.
     */
    private static boolean loaded = false;

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // Assumes the default map is a MailcapCommandMap. Otherwise the cast throws and loaded
        // stays false.
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
        loaded = true;
    }
}
