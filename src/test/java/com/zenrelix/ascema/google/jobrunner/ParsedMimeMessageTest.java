/*
 * Checks that ParsedMimeMessage separates the readable body of a multipart mail from its
 * attachments. Jakarta Mail parses the inline text into a MimeMessage, which is wrapped through
 * SerializableMimeMessage.createForTesting before ParsedMimeMessage reads it. The result is then
 * checked through GMailIterator.parseBodyText, the sender, the recipient count and the attachment
 * list.
 */
package com.zenrelix.ascema.google.jobrunner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.activation.DataSource;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ParsedMimeMessageTest {

    /**
     * Each line ends in an explicit \r because the text block itself only supplies \n, and MIME
     * headers and boundaries use CRLF. The outer mixed part holds an alternative part with HTML
     * and plain versions of the same body, followed by one base64 CSV attachment.
     */
    private static final String MAIL = """
        From: Alice <alice@example.com>\r
        To: bob@example.com\r
        Cc: carol@example.com\r
        Subject: payroll\r
        MIME-Version: 1.0\r
        Content-Type: multipart/mixed; boundary="m"\r
        \r
        --m\r
        Content-Type: multipart/alternative; boundary="a"\r
        \r
        --a\r
        Content-Type: text/html\r
        \r
        <p>card 4111</p>\r
        --a\r
        Content-Type: text/plain\r
        \r
        card 4111\r
        --a--\r
        --m\r
        Content-Type: text/csv; name="pay.csv"\r
        Content-Disposition: attachment; filename="pay.csv"\r
        Content-Transfer-Encoding: base64\r
        \r
        bmFtZSxzYWxhcnkK\r
        --m--\r
        """;

    @Test
    void splitsBodyFromAttachments() throws Exception {
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()),
                new ByteArrayInputStream(MAIL.getBytes(StandardCharsets.US_ASCII)));

        ParsedMimeMessage msg = new ParsedMimeMessage(SerializableMimeMessage.createForTesting(mime));

        // The plain-text alternative is expected rather than the HTML one; strip removes the line
        // break left before the closing boundary.
        assertEquals("card 4111", GMailIterator.parseBodyText(msg).strip());
        assertEquals("alice@example.com", msg.getFrom());
        // The To and Cc addresses are both counted, giving 2.
        assertEquals(2, msg.getAllRecipients().length);
        // Only the CSV counts as an attachment; neither part of the nested alternative does.
        assertEquals(1, msg.getAttachmentList().size());
        DataSource att = msg.getAttachmentList().get(0);
        assertEquals("pay.csv", att.getName());
        // The bytes are compared after the base64 transfer encoding has been undone.
        assertArrayEquals("name,salary\n".getBytes(StandardCharsets.US_ASCII), att.getInputStream().readAllBytes());
    }
}
