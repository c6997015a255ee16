/*
 * Holds a Gmail message as a parsed MimeMessage plus a few metadata fields (ids, size estimate,
 * internal date, joined label ids) so it can pass through Java serialization. The public
 * constructor decodes the raw message bytes into the MimeMessage and copies the metadata.
 * writeObject writes the default fields and then a length-prefixed copy of the message produced
 * through an SMTP stream; readObject reads them back in the same order, strips the dots that
 * stream added and parses the bytes again.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.google.api.services.gmail.model.Message;
import com.sun.mail.smtp.SMTPOutputStream;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Instant;
import java.util.List;

/**
 * parsed message. This is serializable, and basically allows simple access to the stored info.
 */
public class SerializableMimeMessage implements Serializable {

  private static final long serialVersionUID = 1;

  /**
   * Left out of default serialization; its bytes are written after the default fields and it is
   * rebuilt in readObject.
   */
  private transient MimeMessage mimeMessage;
  private boolean isMultiPart;

  private Instant sentDate;
  private String messageID;
  private String threadID;
  private Integer size;
  private String id;
  private String labels;

  /**
   * no-arg constructor for deserialization.
   */
  public SerializableMimeMessage() {
  }

  public static SerializableMimeMessage createForTesting(MimeMessage msg) {
    return new SerializableMimeMessage(msg);
  }

  /**
   * Fills the metadata with fixed values and the sent date with the current time around a
   * caller-supplied message; reached through createForTesting.
   */
  private SerializableMimeMessage(MimeMessage msg) {
    this.mimeMessage = msg;
    isMultiPart = false;
    sentDate = Instant.now();
    messageID = "msgId";
    threadID = "threadId";
    size = 10;
    id = "id";
    labels = "labels";
  }

  public SerializableMimeMessage(Session session, final com.google.api.services.gmail.model.Message origMessage) throws MessagingException, IOException {
    // decodeRaw decodes the message's base64url raw field; the stream is closed once MimeMessage
    // has read it.
    try (InputStream str = new ByteArrayInputStream(origMessage.decodeRaw())) {
      this.mimeMessage = new MimeMessage(session, str);
    }
    this.isMultiPart = false;

    // The internal date is epoch milliseconds; when Gmail gives none, sentDate stays null.
    Long internalDate = origMessage.getInternalDate();
    if (internalDate != null) {
      this.sentDate = Instant.ofEpochMilli(internalDate);
    }

    // messageID and id both take the Gmail id, so their getters return the same value for messages
    // built here.
    this.messageID = origMessage.getId();
    this.threadID = origMessage.getThreadId();
    this.size = origMessage.getSizeEstimate();
    this.id = origMessage.getId();

    this.labels = getLabels(origMessage.getLabelIds());
  }

  /**
   * MimeMessage is not serializable, so its raw form is written after the default fields.
   */
  private void writeObject(ObjectOutputStream oos) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // The SMTP stream writes CRLF line endings and puts an extra dot before any line starting with
    // a dot; readObject removes those dots but keeps the CRLF endings.
    SMTPOutputStream os = new SMTPOutputStream(baos);
    try {
      mimeMessage.writeTo(os);
    } catch (MessagingException e) {
      throw new IOException("MimeMessage could not be serialized.", e);
    }
    // Flushing before toByteArray makes sure buffered output has reached the byte array.
    os.flush();

    byte[] serializedEmail = baos.toByteArray();

    // The order default fields, int length, message bytes must match readObject exactly, or the
    // length would be read from the wrong place.
    oos.defaultWriteObject();
    oos.writeInt(serializedEmail.length);
    oos.write(serializedEmail);
  }

  private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
    ois.defaultReadObject();

    int len = ois.readInt();
    byte[] serializedEmail = new byte[len];
    ois.readFully(serializedEmail);

    ByteArrayInputStream bais = new ByteArrayInputStream(removeDotStuffing(serializedEmail));

    try {
      // A null session means the message is parsed without session properties.
      mimeMessage = new MimeMessage(null, bais);
    } catch (MessagingException e) {
      throw new IOException("MimeMessage could not be deserialized.", e);
    }
  }

  /**
   * Drops the dot that the SMTP stream adds at the start of each line beginning with a dot.
   */
  private static byte[] removeDotStuffing(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
    // Starts true so a dot in the very first byte is treated as a line start too.
    boolean atLineStart = true;
    for (byte b : data) {
      // Only the first dot of a line is dropped: the bytes a, newline, dot, dot, b become a,
      // newline, dot, b, because atLineStart turns false after the first dot.
      if (atLineStart && b == '.') {
        atLineStart = false;
        continue;
      }
      out.write(b);
      // A line starts only after a newline byte, so with CRLF endings the carriage return is
      // written and the newline that follows opens the next line.
      atLineStart = b == '\n';
    }
    return out.toByteArray();
  }

  public MimeMessage getMimeMessage() {
    return mimeMessage;
  }

  public boolean isIsMultiPart() {
    return isMultiPart;
  }

  public void setIsMultiPart(boolean isMultiPart) {
    this.isMultiPart = isMultiPart;
  }

  public Instant getSentDate() {
    return sentDate;
  }

  public String getMessageID() {
    return messageID;
  }

  public String getThreadID() {
    return threadID;
  }

  public Integer getSize() {
    return size;
  }

  public String getId() {
    return id;
  }

  public String getLabels() {
    return labels;
  }

  /**
   * For ids INBOX, null, UNREAD the result is "INBOX UNREAD"; a null list gives an empty string.
   */
  private String getLabels(List<String> labelIds) {
    if (labelIds == null) {
      return "";
    }
    // the list may contain null ids; these are skipped
    StringBuilder ret = new StringBuilder();
    // The first flag puts a space only between kept ids, so there is no leading space even when
    // the leading ids are null.
    boolean first = true;
    for (String id : labelIds) {
      if (id != null) {
        if (first) {
          first = false;
        } else {
          ret.append(" ");
        }
        ret.append(id);
      }
    }
    return ret.toString();
  }

}
