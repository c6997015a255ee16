/*
 * Event holding a single path string that is set once in the constructor.
 */
package com.zenrelix.ascema.core.events;

public class CheckPathEvent {

    private final String path;
    
    public CheckPathEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
    
    
    
}
