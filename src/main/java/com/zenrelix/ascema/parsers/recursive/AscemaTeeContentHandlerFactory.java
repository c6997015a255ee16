/*
 * Builds a fresh AscemaTeeContentHandler for each request by asking one factory for the text
 * handler and another for the XML handler. Each document therefore gets its own pair of handlers.
 */
package com.zenrelix.ascema.parsers.recursive;

import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.tika.sax.ContentHandlerFactory;
import org.xml.sax.ContentHandler;

public class AscemaTeeContentHandlerFactory implements ContentHandlerFactory
{
    private final ContentHandlerFactory text;
    private final ContentHandlerFactory xml;

    public AscemaTeeContentHandlerFactory(ContentHandlerFactory text, ContentHandlerFactory xml)
    {
        this.text = text;
        this.xml = xml;
    }

    @Override
    public ContentHandler getNewContentHandler()
    {
        return new AscemaTeeContentHandler(text.getNewContentHandler(), xml.getNewContentHandler());
    }

    @Override
    public ContentHandler getNewContentHandler(OutputStream out, Charset chrst)
    {
        // Both halves receive the same stream and charset, so both write their output into out.
        return new AscemaTeeContentHandler(text.getNewContentHandler(out, chrst), xml.getNewContentHandler
                (out, chrst));
    }
}
