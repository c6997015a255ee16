/*
 * Alert message with server UI details, marked for sending to the UI, and optionally carrying a
 * cloud email alert config.
 */
package com.zenrelix.ascema.core.events;

import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;

/**
 *Send to UI
 */
public class AlertEvent {

    private final AlertMsg alert;
    private final ServerUIDetails details;
    /**
     * Null when the two-argument constructor is used; only the three-argument constructor sets it,
     * from its o365Config argument.
     */
    private final CloudEmailAlertConfig cloudConfig;       
            
    public AlertEvent(AlertMsg alert, ServerUIDetails details) {
        this.alert = alert;
        this.details = details;
        this.cloudConfig = null;
    }
    
    public AlertEvent(AlertMsg alert, ServerUIDetails details, CloudEmailAlertConfig o365Config) {
        this.alert = alert;
        this.details = details;
        this.cloudConfig = o365Config;
    }

    public AlertMsg getAlert() {
        return alert;
    }

    public ServerUIDetails getDetails() {
        return details;
    }

    public CloudEmailAlertConfig getCloudConfig() {
        return cloudConfig;
    }
    
    
                
   
   
    
    
}
