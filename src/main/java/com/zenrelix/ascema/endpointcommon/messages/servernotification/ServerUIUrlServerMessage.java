/*
 * Notification that carries a device id and the server UI address details built by
 * ServerUIDetails. Its "@class" type property lets ServerNotifyMessageSerialiser rebuild this
 * subclass from JSON. The public constructor tags it SERVER_UI_PORT. The no-argument constructor
 * and setters leave or fill fields for the deserialiser.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ServerUIUrlServerMessage extends ServerNotificationBase
{
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private ServerUIDetails details;
	@JsonProperty
	private String deviceId;

	public ServerUIUrlServerMessage()
	{
	}

	public ServerUIUrlServerMessage(String deviceId, ServerUIDetails details)
	{
		super(NotificationType.SERVER_UI_PORT);
		this.details = details;
		this.deviceId = deviceId;
	}

	public ServerUIDetails getDetails()
	{
		return details;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDetails(ServerUIDetails details)
	{
		this.details = details;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
}
