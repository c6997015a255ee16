/*
 * Converts ServerReplyMessage objects to and from JSON using one shared ObjectMapper that a static
 * block configures before first use. Failures are logged at SEVERE and returned as an empty string
 * or an empty Optional rather than thrown.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageResponseSerialiser
{
   private static final ObjectMapper mapper = new ObjectMapper();
   static{ 
      // Registers the Afterburner module, which speeds up Jackson's property access and does not
      // change the JSON produced.
      mapper.registerModule(new AfterburnerModule());
   }
   
   public static String toJson(ServerReplyMessage base)
   {
      try {
         return mapper.writeValueAsString(base);
      } catch (JsonProcessingException ex) {
         Logger.getLogger(MessageResponseSerialiser.class.getName()).log(Level.SEVERE, null, ex);
         return "";
      }
   }

   public static Optional<ServerReplyMessage> getResponse(String json)
   {
      try {
         // For the JSON literal null, readValue returns null. Optional.of then throws a
         // NullPointerException, which this catch does not handle.
         return Optional.of(mapper.readValue(json, ServerReplyMessage.class));
      } catch (IOException ex)
      {         
         Logger.getLogger(MessageResponseSerialiser.class.getName()).log(Level.SEVERE, null, ex);
         return Optional.empty();
      }           
   }
}
