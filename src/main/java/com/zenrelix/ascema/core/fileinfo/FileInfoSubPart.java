/*
 * Represents one part of a scanned file, either the file itself or a piece a parser extracted,
 * with its path, author fields, creation date, email details, text and flattened metadata. The two
 * FileInfoBase constructors take owner and dates from the file system and leave the email details
 * empty. The parser constructors copy every metadata entry into the content, then rekey them with
 * the sub-path as a prefix and add name and extension entries. Setters later record attachment,
 * link and encryption state, and getInfo and getMetadataStrings supply the strings other code
 * matches patterns against.
 */
package com.zenrelix.ascema.core.fileinfo;

import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

public class FileInfoSubPart implements Serializable {
    private static final long serialVersionUID = 1l;

    private static final String FILENAME = "Name";
    private static final String EXTENSION = "File extension";
    
    /**
     * Formats an Instant in the system default zone as local date and time to the second, with no
     * zone or fractional seconds.
     */
    private static final DateTimeFormatter lastModifiedFormat = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ss")
            .withZone(ZoneId.systemDefault());
    
    private String subPath;

    private final String creator;
    private String createdDate;
    private final String modifiedBy;

    private EmailSubPartDetails emailParts;
    /**
     * Never null after construction, because missing values become an empty array; getInfo reads
     * its length without a null check.
     */
    private String[] origFileNames;

    private SubPartContent content;
    
    private boolean isEmailAttachment = false;
    private String link;
    private boolean isEncrypted;

    public FileInfoSubPart(FileInfoBase fi) {
        this.subPath = fi.getPath();
        this.creator = fi.getOwner();
        this.modifiedBy = fi.getLastModifiedBy(null);
        // An unknown creation date falls back to the current time, so file-based parts always have
        // a createdDate.
        Instant inst = fi.getFileDates().getCreated().isPresent() ? 
                fi.getFileDates().getCreated().get() : Instant.now();
        this.createdDate = lastModifiedFormat.format(inst);
        origFileNames = new String[0];
        content = new SubPartContent();
        emailParts = new EmailSubPartDetails();
        
    }
    
    public FileInfoSubPart(FileInfoBase fi, String name, String value) {
        this.subPath = name;
        this.creator = fi.getOwner();
        this.modifiedBy = fi.getLastModifiedBy(null);
        Instant inst = fi.getFileDates().getCreated().isPresent() ? 
                fi.getFileDates().getCreated().get() : Instant.now();
        this.createdDate = lastModifiedFormat.format(inst);
        origFileNames = new String[0];
        emailParts = new EmailSubPartDetails();
        content = new SubPartContent(value);
    }

    public FileInfoSubPart(String fileName, MetadataWrapper md, String parsed) {
        this(fileName, md, parsed, "");
    }
    
    public FileInfoSubPart(String fileName, MetadataWrapper md, String parsed, String xml) {
        this(fileName, md, parsed, xml, true);
    }

    /**
     * Passing false for addFileName leaves out the "Name" and "File extension" entries.
     */
    FileInfoSubPart(String fileName, MetadataWrapper md, String text, String xml, boolean addFileName) {

        this.subPath = "";
        // A name found in the metadata wins over fileName for the sub-path, but fileName still
        // feeds the Name and extension entries below.
        Optional<String> nameOpt = md.getFileName();
        if (nameOpt.isPresent()) {
            this.subPath = nameOpt.get();
        } else {
            this.subPath = fileName;
        }

        this.creator = md.get(TikaCoreProperties.CREATOR);
        this.createdDate = md.get(TikaCoreProperties.CREATED);
        // Falls back to a plain "date" key and stays null when both are missing.
        if (createdDate == null) {
            this.createdDate = md.get("date");
        }
        this.modifiedBy = md.get(TikaCoreProperties.MODIFIER);
        this.origFileNames = md.getValues(TikaCoreProperties.ORIGINAL_RESOURCE_NAME);
        if (origFileNames == null) {
            this.origFileNames = new String[0];
        }
        this.emailParts = new EmailSubPartDetails(md);
        content = new SubPartContent(text, xml);

        Map<String, String> map = md.getMetadataAsMap();
        for (String s : map.keySet()) {
            String val = map.get(s);
            content.addValueToMetadata(s, val);
        }
        
        // A BiMap refuses a value that is already mapped under another key, throwing
        // IllegalArgumentException from put.
        BiMap<String, String> metadatadecorated = HashBiMap.create();
        for (Map.Entry<String, String> s : content.getMetadata().entrySet()) {
            String name;
            // For example, sub-path "a.docx" and key "Author" give "a.docx Metadata Author", and
            // an empty sub-path gives "Metadata Author".
            if (subPath != null && !subPath.isEmpty()) {
                name = subPath + " Metadata " + s.getKey(); 
            } else {
                name = "Metadata " + s.getKey();
            }
            metadatadecorated.put(name, s.getValue());
        }
        
        // After this, getMetadataStrings returns only the prefixed keys plus the Name and
        // extension entries.
        content.setMetadata(metadatadecorated);
        
        try {
            if (addFileName) {
                content.getMetadata().put(FILENAME, FilenameUtils.removeExtension(fileName));
                content.getMetadata().put(EXTENSION, FilenameUtils.getExtension(fileName));
            }
        } catch(IllegalArgumentException ex) {
            content.getMetadata().forcePut(FILENAME, fileName);
        }
    }

    public String getSubPath() {
        return subPath;
    }
    
    /**
     * Original names are written on one line, each followed by two spaces. The email summary is
     * added only for parts flagged as email and uses this part's creator.
     */
    public String getInfo() {
        StringBuilder builder = new StringBuilder();
        if (origFileNames.length > 0) {
            builder.append("Original FileNames: ");
            for (String s : origFileNames) {
                builder.append(s).append("  ");
            }
            builder.append("\n");
        }
        if (this.emailParts.isIsEmail()) {
            builder.append(emailParts.getEmailDetails(creator));
        }
        
        return builder.toString();
    }
    public String getBodyText() {
        return content.getContent();
    }

    public String getXml() {
        return content.getXML();
    }
    
    public Metadata getMetadata() {
        return content.getMetadataObject();
    }

    public Map<String, String> getMetadataStrings() {
        return content.getMetadata();
    }
    
    public EmailSubPartDetails getEmailParts() {
        return emailParts;
    }

    public void setEmailParts(EmailSubPartDetails emailParts) {
        this.emailParts = emailParts;
    }

    public boolean parsedIsEmpty() {
        return content.contentIsEmpty();
    }
    
    public boolean isIsEmail() {
        return emailParts.isIsEmail();
    }

    public boolean isIsEmailAttachment() {
        return isEmailAttachment;
    }

    public void setIsEmailAttachment(boolean isEmailAttachment) {
        this.isEmailAttachment = isEmailAttachment;
    }
    
    public String getCreator() {
        return creator;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public boolean isIsEncrypted() {
        return isEncrypted;
    }

    public void setIsEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    /**
     * The body text is stored under the sub-path as key, replacing any metadata entry with that
     * same key.
     */
    public Map<String, String> getAllStringsForTesting() {
        Map<String, String> ret = new HashMap<>(content.getMetadata());
        String bodyText = content.getContent();
        ret.put(this.subPath, bodyText);
        return ret;
    }
    
}
