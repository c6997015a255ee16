/*
 * Event carrying one path string, stored as given and read back through getPath.
 */
package com.zenrelix.ascema.core.events;

public class CheckAtlassianPathEvent {

    private final String path;
    
    public CheckAtlassianPathEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
    
    
    
}
