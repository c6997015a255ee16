/*
 * Holds a MIP label as a property map: hostname, id, name, colour, description, tooltip and three
 * flags for actions, active and applicable state. The flags are stored as text and parsed back to
 * booleans on read. Labels order by name then id, not by hostname as the other item kinds do.
 */
package com.zenrelix.ascema.endpointcommon.domain.clouditems;

import java.io.Serializable;
import java.util.Map;

public class MIPLabel extends BaseCloudItem implements Serializable, Comparable<MIPLabel> {
     private static final long serialVersionUID = 1L;
     
     private static final String COLOUR = "colour";
     private static final String DESCRIPTION = "description";
     private static final String HASACTIONS = "hasActions";
     private static final String ISACTIVE = "isActive";
     private static final String ISAPPLICABLE = "isApplicable";
     private static final String TOOLTIP = "tooltip";
     private static final String NAME = "name";
     
     
    public MIPLabel() {
         super(CloudItemType.MIP_LABEL);
    }
    
    public MIPLabel(Map<String,String> properties) {
        super(CloudItemType.MIP_LABEL,properties);
    }
    
    /**
     * Each Boolean argument must be non-null, since toString is called on it; the string arguments
     * may be null.
     */
    public MIPLabel(String hostname, String id, String name, String colour, String description, String tooltip, Boolean hasActions,
            Boolean isActive, Boolean isApplicable) {
        super(CloudItemType.MIP_LABEL);
        super.put(HOSTNAME,hostname);
        super.put(ID,id);
        super.put(NAME,name);
        super.put(COLOUR,colour);
        super.put(DESCRIPTION,description);
        super.put(TOOLTIP,tooltip);
        super.put(HASACTIONS,hasActions.toString());
        super.put(ISACTIVE, isActive.toString());
        super.put(ISAPPLICABLE,isApplicable.toString());
    }
    
    public String getId() {
        return super.get(ID);
    }
    
    public String getHostname() {
        return super.get(HOSTNAME);
    }

    public String getName() {
        return super.get(NAME);
    }

    public String getColour() {
        return super.get(COLOUR);
    }

    public String getDescription() {
        return super.get(DESCRIPTION);
    }

    public String getTooltip() {
        return super.get(TOOLTIP);
    }

    public boolean hasActions() {
        // Reads false when the key is missing or holds anything but true, ignoring case; the same
        // holds for isActive and isApplicable.
        return Boolean.parseBoolean(super.get(HASACTIONS));
    }

    public boolean isActive() {
        return Boolean.parseBoolean(super.get(ISACTIVE));
    }

    public boolean isApplicable() {
        return Boolean.parseBoolean(super.get(ISAPPLICABLE));
    }

    @Override
    public int compareTo(MIPLabel o) {
        // Name "Alpha" with id "7" gives key "Alpha7"; labels from different hosts with equal name
        // and id compare as equal.
        return (this.getName()+ this.getId()).compareTo(o.getName() + o.getId());
    }
}
