/*
 * Server notification of type ALERT carrying an AlertMsg, the ServerUIDetails, the
 * ConfiguredAlertMethods and, optionally, a CloudEmailAlertConfig. The three-argument constructor
 * sets no cloud config and leaves both cloud flags false; the four-argument one also stores the
 * cloud config and copies the O365 and Gmail flags from alertConfig. The no-argument constructor
 * is what Jackson instantiates, after which it fills each @JsonProperty field straight from the
 * JSON.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.AlertMsg;
import com.zenrelix.ascema.endpointcommon.domain.ConfiguredAlertMethods;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.CloudEmailAlertConfig;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class AlertServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private AlertMsg alertMsg;

    @JsonProperty
    private ServerUIDetails details;

    @JsonProperty
    private ConfiguredAlertMethods alertConfig;

    @JsonProperty
    private CloudEmailAlertConfig cloudConfig;

    @JsonProperty
    private boolean isO365;

    @JsonProperty
    private boolean isGoogle;

    /**
     * Uses the base's no-argument constructor, so type and messageId stay null until the JSON
     * supplies them.
     */
    public AlertServerMessage(){
    }

    public AlertServerMessage(ConfiguredAlertMethods alertConfig, AlertMsg alertMsg, ServerUIDetails details){
        super(NotificationType.ALERT);
        this.alertConfig = alertConfig;
        this.alertMsg = alertMsg;
        this.details = details;
        this.cloudConfig = null;
        this.isO365 = false;
        this.isGoogle = false;
    }

    public AlertServerMessage(ConfiguredAlertMethods alertConfig, AlertMsg alertMsg, ServerUIDetails details, CloudEmailAlertConfig cloudConfig){
        super(NotificationType.ALERT);
        this.alertConfig = alertConfig;
        this.alertMsg = alertMsg;
        this.details = details;
        this.cloudConfig = cloudConfig;
        // The flags are read once here, so later changes to alertConfig do not reach them, and
        // alertConfig must be non-null on this path.
        this.isO365 = alertConfig.isAlertByO365Email();
        this.isGoogle = alertConfig.isAlertByGmail();
    }

    public AlertMsg getAlertMsg() {
        return alertMsg;
    }

    public ServerUIDetails getDetails() {
        return details;
    }

    public CloudEmailAlertConfig getCloudConfig() {
        return cloudConfig;
    }

    public ConfiguredAlertMethods getAlertConfig() {
        return alertConfig;
    }

    public boolean isIsO365() {
        return isO365;
    }

    public boolean isIsGoogle() {
        return isGoogle;
    }
}
