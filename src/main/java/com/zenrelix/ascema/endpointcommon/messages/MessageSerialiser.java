/*
 * Converts MessageBase messages to and from JSON using a shared ObjectMapper, in two forms. The
 * keyed methods encrypt the JSON with MessageEncryptor after writing it and decrypt it before
 * reading, while the other two use plain JSON. JSON failures are logged and returned as an empty
 * string or an empty Optional. The keyed methods declare KeyException for the caller to handle.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;
import com.zenrelix.ascema.endpointcommon.jms.KeyException;
import com.zenrelix.ascema.endpointcommon.jms.MessageEncryptor;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageSerialiser
{
   private static final ObjectMapper mapper = new ObjectMapper();
   static{ 
      mapper.registerModule(new AfterburnerModule());
      // Jdk8Module lets Jackson read and write Optional and other Java 8 types inside messages.
      // MessageResponseSerialiser does not register this module.
      mapper.registerModule(new Jdk8Module());
   }
   
   public static String toJson(MessageBase base, PublicKey key) throws KeyException
   {
      try {
         String enc = mapper.writeValueAsString(base);
         // Encryption comes after serialisation. If writing fails, the method returns the empty
         // string without calling the encryptor.
         return MessageEncryptor.encrypt(enc, key);
      } catch (JsonProcessingException ex) {
         Logger.getLogger(MessageSerialiser.class.getName()).log(Level.SEVERE, null, ex);
         return "";
      }
   }

   public static Optional<MessageBase> fromJson(String json, PrivateKey key) throws KeyException
   {
      try {
         // Decryption has to come before parsing, because the input is the encrypted form written
         // by the keyed toJson. An IOException from parsing is turned into an empty Optional.
         String dec = MessageEncryptor.decrypt(json, key);
         return Optional.of(mapper.readValue(dec, MessageBase.class));
      } catch (IOException ex)
      {         
         Logger.getLogger(MessageSerialiser.class.getName()).log(Level.SEVERE, null, ex);
         return Optional.empty();
      }           
   }
     
   public static String toJson(MessageBase base)
   {
      try {
         return mapper.writeValueAsString(base);
      } catch (JsonProcessingException ex) {
         Logger.getLogger(MessageSerialiser.class.getName()).log(Level.SEVERE, null, ex);
         return "";
      }
   }

   public static Optional<MessageBase> fromJson(String json)
   {
      try {
         // Reading as MessageBase relies on the "@class" property to choose the concrete subclass.
         return Optional.of(mapper.readValue(json, MessageBase.class));
      } catch (IOException ex)
      {         
         Logger.getLogger(MessageSerialiser.class.getName()).log(Level.SEVERE, null, ex);
         return Optional.empty();
      }           
   }   
}
