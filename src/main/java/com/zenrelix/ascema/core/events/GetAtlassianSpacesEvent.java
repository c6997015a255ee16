/*
 * Marker event with no data; its type alone is the request.
 */
package com.zenrelix.ascema.core.events;

public class GetAtlassianSpacesEvent {
    
    public GetAtlassianSpacesEvent() {
    }
}
