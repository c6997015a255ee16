package com.zenrelix.ascema.core.events;

/**
 * The server asks to open a file (by local path) or a link on this machine.
 */
public class OpenFileEvent {

    private final String path;
    private final String link;

    /**
     * Both values are kept as given. Nothing here checks which one is set or that either is
     * non-null.
     */
    public OpenFileEvent(String path, String link) {
        this.path = path;
        this.link = link;
    }

    public String getPath() {
        return path;
    }

    public String getLink() {
        return link;
    }
}
