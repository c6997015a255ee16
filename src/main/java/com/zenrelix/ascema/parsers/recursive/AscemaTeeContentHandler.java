/*
 * Forwards every SAX event to both a text handler and an XML handler, and keeps both so the
 * recursive handler can read each one's output separately.
 */
package com.zenrelix.ascema.parsers.recursive;

import org.apache.tika.sax.TeeContentHandler;
import org.xml.sax.ContentHandler;

public class AscemaTeeContentHandler extends TeeContentHandler
{
    private final ContentHandler xml;
    private final ContentHandler text;

    public AscemaTeeContentHandler(ContentHandler text, ContentHandler xml)
    {
        super(text, xml);
        this.text = text;
        this.xml = xml;
    }

    public ContentHandler getXml()
    {
        return xml;
    }

    public ContentHandler getText()
    {
        return text;
    }
}
