/*
 * Event naming an item and its NamedArea, with an optional extra string taken from the sub-area
 * argument of the three-argument constructor.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

public class ActionChangingEvent {

    private final String itemId;
    /**
     * Stays null when the two-argument constructor is used, so callers of getAdditional must allow
     * for null.
     */
    private String additional;
    private final NamedArea area;
    
    public ActionChangingEvent(String itemId, NamedArea area) {        
        this.itemId = itemId;
        this.area = area;
    }
    
    public ActionChangingEvent(String itemId, String subArea, NamedArea area) {        
        this.itemId = itemId;
        this.additional = subArea;
        this.area = area;
    }

    public String getItemId() {
        return itemId;
    }
    
   
    public NamedArea getArea() {
        return area;
    }

    public String getAdditional() {
        return additional;
    }
}
