/*
 * Turns server notifications into JMS messages and back, optionally signing the JSON and checking
 * that signature. Each writer sets the "mtkey" and TYPE string properties and stores the JSON
 * under the name "1": as a map entry in a MapMessage, or as a string property in a BytesMessage.
 * On receipt, getJsonFromMessage reads "1" from whichever place the message type uses.
 * fromJMSMessageValidate verifies the SIG property against those JSON bytes before handing them to
 * ServerNotifyMessageSerialiser. The signature covers only the JSON, not the other properties.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Optional;
import java.util.logging.Logger;

public class ServerNotificationJMSFac
{

	private static final Logger LOG = Logger.getLogger(ServerNotificationJMSFac.class.getName());

	private static final String TYPE = "TYPE";
	private static final String SIG = "SIG";
	
	/**
	 * Writes the unsigned form; sign can be called afterwards to add SIG.
	 */
	public static void toJMSMessage(final ServerNotificationBase n, MapMessage out) throws JMSException
	{
		out.setStringProperty("mtkey", "mtsn");
		out.setStringProperty(TYPE, n.getType().toString());
		String json = ServerNotifyMessageSerialiser.toJson(n);
		out.setString("1", json);
	}
	
	/**
	 * Reads map entry "1", so toJMSMessage must already have filled it. String.getBytes() with no
	 * charset uses the platform default, so signer and verifier must encode the JSON the same way
	 * or verification fails.
	 */
	public static void sign(MapMessage out, PrivateKey key) throws JMSException
	{
		
		String json = out.getString("1");
		String sig = MessageEncryptor.sign(key, json.getBytes());
		out.setStringProperty(SIG, sig);
	}
	
	/**
	 * Same steps as toJMSMessage followed by sign, but signs the local JSON string instead of
	 * reading it back from the message.
	 */
	public static void toJMSMessageWithSignature(final ServerNotificationBase n, MapMessage out, PrivateKey key) throws JMSException
	{
		out.setStringProperty("mtkey", "mtsn");
		out.setStringProperty(TYPE, n.getType().toString());
		String json = ServerNotifyMessageSerialiser.toJson(n);
		out.setString("1", json);
		String sig = MessageEncryptor.sign(key, json.getBytes());
		out.setStringProperty(SIG, sig);
	}
	
	/**
	 * Unlike the MapMessage variants, the JSON goes into string property "1" and the message body
	 * stays unused.
	 */
	public static void toJMSMessageWithSignatureBytes(final ServerNotificationBase n, BytesMessage out, PrivateKey key) throws JMSException
	{
		out.setStringProperty("mtkey", "mtsn");
		out.setStringProperty(TYPE, n.getType().toString());
		String json = ServerNotifyMessageSerialiser.toJson(n);
		out.setStringProperty("1", json);
		String sig = MessageEncryptor.sign(key, json.getBytes());
		out.setStringProperty(SIG, sig);
	}
	
	public static Optional<ServerNotificationBase> fromJMSMessage(String json) throws JMSException
	{
		return ServerNotifyMessageSerialiser.fromJson(json);
	}
	
	/**
	 * Chooses where to read "1" by runtime message type and throws JMSException for any type other
	 * than BytesMessage or MapMessage.
	 */
	public static String getJsonFromMessage(Message m) throws JMSException
	{
		if(m instanceof BytesMessage)
		{
			BytesMessage bytes = (BytesMessage) m;
			return  bytes.getStringProperty("1");
			
		}
		else if(m instanceof MapMessage)
		{
			MapMessage map = (MapMessage) m;
			return  map.getString("1");
		}
		else
		{
			throw new JMSException("Unknown message type in getJSonFromMessage");
		}
		
	}
	
	/**
	 * Parsing happens only after the signature matches. A mismatch is logged and returns an empty
	 * Optional instead of throwing.
	 */
	public static Optional<ServerNotificationBase> fromJMSMessageValidate(Message m, PublicKey key) throws JMSException
	{
		String json = getJsonFromMessage(m);
		String sig = m.getStringProperty(SIG);
		boolean isValid = MessageEncryptor.verify(key, json.getBytes(), sig);
		if(isValid)
		{
			return ServerNotificationJMSFac.fromJMSMessage(json);
		}
		else
		{
			LOG.warning("Failed to validate signiture");
			return Optional.empty();
		}
	}
	
}
