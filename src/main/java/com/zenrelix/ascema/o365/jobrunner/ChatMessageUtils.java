/*
 * Static helpers that turn a Microsoft Graph chat message into searchable data: sender id and
 * name, creation time, plain body text, Tika metadata and parsed attachment sub-parts. Attachments
 * are base64-decoded and handed to the recursive parser, whose callbacks collect sub-parts and
 * report unprocessable or password-protected content to the iteration error callback.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.fileinfo.EmailSubPartDetails;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;
import com.microsoft.graph.beta.models.BodyType;
import com.microsoft.graph.beta.models.ChatMessage;
import com.microsoft.graph.beta.models.ChatMessageAttachment;
import com.microsoft.graph.beta.models.ChatMessageType;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ChatMessageUtils {

    private static final Logger LOG = Logger.getLogger(ChatMessageUtils.class.getName());
    
    /**
     * Returns false when the body or its content type is missing, so such messages are treated as
     * plain text.
     */
    public static boolean isHtml(ChatMessage msg){
        if(msg.getBody() != null && msg.getBody().getContentType() != null){
            return msg.getBody().getContentType().equals(BodyType.Html);
        }
        return false;
    }

    /**
     * Only ordinary messages pass; system event and other message types are rejected, as is a
     * missing type.
     */
    public static boolean isChatMessageType(ChatMessage msg){
        return msg.getMessageType() != null && msg.getMessageType().equals(ChatMessageType.Message);            
    }
    
    public static LocalDateTime parseCreatedDateTime(ChatMessage msg){
        // Drops the offset and keeps the date-time as it reads in that offset; a missing created
        // time throws NullPointerException.
        return msg.getCreatedDateTime().toLocalDateTime();
    }
    
    public static String getFromUserId(ChatMessage msg){
        if(msg.getFrom() != null && msg.getFrom().getUser() != null){
            // A sender without a user, such as an application, falls through to the empty value.
            return msg.getFrom().getUser().getId();
        }        
        return "";
    }
    
    public static String getFromUserDisplayName(ChatMessage msg){
        if(msg.getFrom() != null && msg.getFrom().getUser() != null){
            return msg.getFrom().getUser().getDisplayName();
        }        
        return "";
    }    

    
 public static Metadata createMetadata(String sender, ChatMessage message, String partName){
        Metadata md = new Metadata();
        // Uses the offset date-time's ISO text; the same sender string fills both the creator and
        // the From-Email fields.
        String created = message.getCreatedDateTime().toString();
        md.add("resourceName", partName);        
        md.add(TikaCoreProperties.CREATOR, sender);
        md.add(TikaCoreProperties.CREATED, created);
        md.add("Message:From-Email", sender);
        return md;
    }    
    
    public static String parseBodyText(ChatMessage message){
        if(message.getBody() == null){
            return "";
        }
        if(isHtml(message)){                    
            // HTML content is parsed as a body fragment and reduced to its text, so tags vanish
            // and whitespace collapses; for example, <p>Hi <b>there</b></p> yields Hi there.
            Document doc = Jsoup.parseBodyFragment(message.getBody().getContent());
            return doc.text();
        } else {
            // Plain-text content is returned unchanged.
            return message.getBody().getContent();
        }
    }      
 
    /**
     * Returns the sub-parts collected from one attachment; the list is returned once parse
     * returns, so only results the parser delivers before then are included.
     */
    public static List<FileInfoSubPart> parseAttachment(ParserRecursive parser, ChatMessageAttachment attachment, O365FileInfo info, Metadata emailMetadata, IIterationErrorsCallback cb){
        List<FileInfoSubPart> parts = new ArrayList<>();
        
        // The attachment content is treated as base64 text; when it decodes to nothing, parsing is
        // skipped and the list stays empty.
        byte[] decodedString = Base64.decodeBase64(attachment.getContent().getBytes());
        if(decodedString.length > 0){

            parser.parse(attachment.getName(), decodedString, new IParserCallback(){
                
                @Override
                public void callback(ParseResult res) {
                    // Each parse result is renamed to the attachment name, and every sub-part it
                    // yields links back to the attachment URL and carries the enclosing message's
                    // metadata.
                    MetadataWrapper md = res.getMetadata();
                    md.setName(attachment.getName());                           
                    
                     Optional<FileInfoSubPart> part= info.createSubPart(res);
                    if(part.isPresent()){
                        part.get().setLink(attachment.getContentUrl());
                        part.get().setEmailParts(new EmailSubPartDetails(new MetadataWrapper(emailMetadata)));
                        parts.add(part.get());
                    }
                    
                }

                @Override
                public void onUnProcessable(UnprocessableFileException ex) {
                    cb.onUnprocessable(ex, attachment.getContentUrl());
                }

                @Override                        
                public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                    // The helper receives the parts list and returns the path that is reported to
                    // the error callback together with the attachment URL.
                    String path = CacheBase.dealWithPasswordProtected(ex, info, parts, attachment.getContentUrl());    
                    cb.onPasswordProtected(path, attachment.getContentUrl(),ex.getMessage());
                }                                                                    
                    
            });
        }        
        return parts;
    }    
    
}
