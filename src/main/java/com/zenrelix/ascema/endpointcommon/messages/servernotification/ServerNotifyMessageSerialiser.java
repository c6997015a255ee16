/*
 * Converts notifications to and from JSON with a single shared ObjectMapper. The static block
 * registers the java.time module and Afterburner before either method runs. Reading targets
 * ServerNotificationBase, and the subclasses in this package declare a "@class" property that
 * tells Jackson which concrete type to build.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerNotifyMessageSerialiser
{
	private static final ObjectMapper mapper = new ObjectMapper();

	static
	{
		mapper.registerModule(new JavaTimeModule());
		mapper.registerModule(new AfterburnerModule());
	}
	
	/**
	 * A serialisation failure is logged at SEVERE and returns an empty string rather than
	 * throwing. Callers then carry on signing or sending that empty string.
	 */
	public static String toJson(ServerNotificationBase base)
	{
		try
		{
			return mapper.writeValueAsString(base);
		}
		catch (JsonProcessingException ex)
		{
			Logger.getLogger(ServerNotifyMessageSerialiser.class.getName()).log(Level.SEVERE, null, ex);
			return "";
		}
	}

	/**
	 * A parse failure is logged and gives Optional.empty(), so callers need no exception handling.
	 */
	public static Optional<ServerNotificationBase> fromJson(String json)
	{
		try
		{
			return Optional.of(mapper.readValue(json, ServerNotificationBase.class));
		}
		catch (IOException ex)
		{
			Logger.getLogger(ServerNotifyMessageSerialiser.class.getName()).log(Level.SEVERE, null, ex);
		}
		return Optional.empty();
	}
}
