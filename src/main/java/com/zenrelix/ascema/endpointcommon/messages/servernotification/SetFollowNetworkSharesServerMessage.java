/*
 * Notification of type FOLLOW_NETWORK_SHARES. It carries a follow flag and a user name as plain
 * Jackson properties, with a "@class" property that identifies the subclass for the deserialiser.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class SetFollowNetworkSharesServerMessage extends ServerNotificationBase
{
	private static final long serialVersionUID = 1L;
	
	@JsonProperty
	private boolean follow;
	@JsonProperty
	private String user;
	
	/**
	 * Leaves follow false and user null until Jackson or the setters fill them.
	 */
	public SetFollowNetworkSharesServerMessage()
	{
		
	}

	public SetFollowNetworkSharesServerMessage(boolean follow, String user)
	{
		super(NotificationType.FOLLOW_NETWORK_SHARES);
		this.follow = follow;
		this.user = user;
	}

	public boolean isFollow()
	{
		return follow;
	}

	public String getUser()
	{
		return user;
	}

	public void setFollow(boolean follow)
	{
		this.follow = follow;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	
}
