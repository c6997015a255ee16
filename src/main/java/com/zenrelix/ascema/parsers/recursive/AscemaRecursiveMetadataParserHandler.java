/*
 * Hooks into a recursive Tika parse and reports each embedded document, and then the top document,
 * as each one ends. Each gets at most one callback. When the document's content handler produced
 * text beyond leading whitespace, that text, its XML rendering and the metadata go to
 * callback.callback. Otherwise the metadata is searched for an encryption flag, a write-limit flag
 * or a recorded exception, and the result goes to onPasswordProtected or onUnProcessable. Text is
 * read from the two halves of an AscemaTeeContentHandler, or from toString of any other handler.
 */
package com.zenrelix.ascema.parsers.recursive;

import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.util.Optional;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.sax.AbstractRecursiveParserWrapperHandler;
import org.apache.tika.sax.ContentHandlerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AscemaRecursiveMetadataParserHandler extends
        AbstractRecursiveParserWrapperHandler
{
    private static final long serialVersionUID = 42L;
    private final IParserCallback callback;
    private static final Logger LOG = Logger.getLogger
            (AscemaRecursiveMetadataParserHandler.class.getName());

    /**
     * Pairs the extracted plain text with the XML of the same document; xml is empty when the
     * handler was not a tee.
     */
    private record ContentAndXml(String content, String xml)
    {
    }

    public AscemaRecursiveMetadataParserHandler(final ContentHandlerFactory contentHandlerFactory,
                                                IParserCallback callback)
    {
        this(contentHandlerFactory, -1, callback);
    }

    public AscemaRecursiveMetadataParserHandler(final ContentHandlerFactory contentHandlerFactory,
                                                final int maxEmbeddedResources, IParserCallback callback)
    {
        super(contentHandlerFactory, maxEmbeddedResources);
        this.callback = callback;
    }

    @Override
    public void startEmbeddedDocument(ContentHandler contentHandler, Metadata metadata) throws SAXException
    {
        super.startEmbeddedDocument(contentHandler, metadata);
    }

    @Override
    public void endEmbeddedDocument(ContentHandler contentHandler, Metadata metadata) throws SAXException
    {
        // The parent's handling runs before the report. Embedded documents end inside their
        // container's parse, so they are reported before the top document's endDocument.
        super.endEmbeddedDocument(contentHandler, metadata);
        handleCallbackOrError(contentHandler, metadata);
    }

    @Override
    public void endDocument(ContentHandler contentHandler, Metadata metadata) throws SAXException
    {
        super.endDocument(contentHandler, metadata);
        handleCallbackOrError(contentHandler, metadata);
    }

    /**
     * Only text that is non-empty after stripping leading whitespace counts as success; anything
     * else, including a plain DefaultHandler, sends the metadata to handleError.
     */
    private void handleCallbackOrError(ContentHandler contentHandler, Metadata metadata)
            throws SAXException
    {
        final ContentAndXml content = getContent(contentHandler);
        if (content != null && !content.content.isEmpty())
        {
            final ParseResult ret = new ParseResult(content.content, content.xml, metadata);
            callback.callback(ret);
        }
        else
        {
            handleError(metadata);
        }
    }

    /**
     * Checks run in this order: the IS_ENCRYPTED flag wins outright, then the WRITE_LIMIT_REACHED
     * flag, then the top line of the first recorded embedded-stream exception. When none applies,
     * or fromString cannot classify the line, only log output results.
     */
    private void handleError(final Metadata metadata)
    {
        String encryptedMd = metadata
                .get(TikaCoreProperties.IS_ENCRYPTED);
        // Only the exact string "true" counts, so a value such as "TRUE" is not treated as
        // encrypted.
        if (encryptedMd != null && encryptedMd.equals("true"))
        {
            callback.onPasswordProtected(new PasswordProtectedWithMetadataException
                    ("Unable to process: document is encrypted", metadata));
            return;
        }
        String topline = "";
        String writeLimit = metadata
                .get(TikaCoreProperties.WRITE_LIMIT_REACHED);
        String path = metadata
                .get(TikaCoreProperties.EMBEDDED_RESOURCE_PATH);
        String[] anyException = metadata.getValues(TikaCoreProperties.TIKA_META_EXCEPTION_EMBEDDED_STREAM);
        if (anyException != null && anyException.length > 0)
        {
            // log only the first few lines of the stack trace
            final String[] errlines = anyException[0].split("\n");
            // A string made only of newlines splits to an empty array, so len can be 0; the
            // errlines.length check below then keeps errlines[0] from throwing.
            final int len = Math.min(errlines.length, 3);

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < len; i++)
            {
                builder.append(errlines[i]).append("\n");
            }
            LOG.warning(builder.toString());
            if (errlines.length > 0)
            {
                topline = errlines[0];
            }
        }
        // The write-limit reason text is topline, which is empty when no exception was recorded.
        if (writeLimit != null && writeLimit.equals("true"))
        {
            callback.onUnProcessable(new UnprocessableFileException(path,
                    topline, UnprocessableReason.WRITE_LIMIT));
            return;
        }
        if (!topline.isEmpty())
        {
            // This is a case-sensitive match on lowercase "encrypted". When the line starts with
            // the EncryptedDocumentException class prefix, replace drops that prefix so only the
            // message text remains.
            if (topline.contains("encrypted"))
            {
                callback.onPasswordProtected(new PasswordProtectedWithMetadataException
                        (topline.replace("org.apache.tika.exception.EncryptedDocumentException:", ""),
                                metadata));
            }
            else
            {
                // A line that fromString cannot classify gives an empty Optional, and no callback
                // is made.
                final Optional<UnprocessableFileException> opt =
                        UnprocessableFileException.fromString(path, topline);
                if (opt.isPresent())
                {
                    callback.onUnProcessable(opt.get());
                }
            }
        }
    }

    private ContentAndXml getContent(ContentHandler handler)
    {
        // a plain DefaultHandler collects no text
        if (!handler.getClass().equals(DefaultHandler.class))
        {
            // For a tee, the text half's toString gives the content and the XML half's toString
            // the markup; both halves received the same events.
            if (handler instanceof AscemaTeeContentHandler tee)
            {
                final String content = tee.getText().toString();
                final String xml = tee.getXml().toString();
                if (content != null)
                {
                    final String ret = stripStart(content);
                    if (ret.length() > 0)
                    {
                        return new ContentAndXml(ret, xml);
                    }
                }
            }
            else
            {
                // Any other handler is read through toString, and no XML is available for it.
                final String content = handler.toString();
                if (content != null)
                {
                    final String ret = stripStart(content);
                    if (ret.length() > 0)
                    {
                        return new ContentAndXml(ret, "");
                    }
                }
            }

        }
        return new ContentAndXml("", "");
    }

    /**
     * Skips leading characters for which Character.isWhitespace is true and keeps the rest,
     * trailing whitespace included: "\n  Hello " becomes "Hello ". For "   ", the loop ends with
     * start 3, so the result is empty.
     */
    private String stripStart(final String str)
    {
        int strLen = str.length();
        if (strLen == 0)
        {
            return str;
        }
        int start;
        for (start = 0; start != strLen; ++start)
        {
            if (!Character.isWhitespace(str.charAt(start)))
            {
                break;
            }
        }
        return str.substring(start);
    }
}
