/*
 * Server notification of type GET_CLOUD_ITEMS naming which CloudItemType the client should list.
 * The typed constructor sets the type, a fresh message id and itemType; Jackson instead uses the
 * no-argument constructor and fills itemType from the JSON, and setItemType can change it
 * afterwards.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.CloudItemType;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class GetCloudItemsServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private CloudItemType itemType;

    public GetCloudItemsServerMessage(){
    }

    public GetCloudItemsServerMessage(CloudItemType itemType){
        super(NotificationType.GET_CLOUD_ITEMS);
        this.itemType = itemType;
    }

    public CloudItemType getItemType() {
        return itemType;
    }

    public void setItemType(CloudItemType itemType) {
        this.itemType = itemType;
    }
}
