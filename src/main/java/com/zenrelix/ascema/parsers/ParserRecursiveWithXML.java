/*
 * Produces both plain text and XML for every parsed document by overriding only the content
 * handler factory. All parsing and error handling is inherited from ParserRecursive.
 */
package com.zenrelix.ascema.parsers;

import com.zenrelix.ascema.parsers.recursive.AscemaTeeContentHandlerFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.exception.TikaException;
import org.apache.tika.sax.BasicContentHandlerFactory;
import org.apache.tika.sax.ContentHandlerFactory;
import org.xml.sax.SAXException;

public class ParserRecursiveWithXML extends ParserRecursive {

    ParserRecursiveWithXML(InputStream is) throws TikaException, IOException, SAXException {
        super(is);
    }

    @Override
    ContentHandlerFactory createContentHandlerFac() {
        // Both factories use a -1 write limit. The Ascema tee factory receives the text factory
        // first, then the XML one.
        ContentHandlerFactory text = new BasicContentHandlerFactory(BasicContentHandlerFactory.HANDLER_TYPE.TEXT, -1);
        ContentHandlerFactory xml = new BasicContentHandlerFactory(BasicContentHandlerFactory.HANDLER_TYPE.XML, -1);
        ContentHandlerFactory ascemaTeeFac = new AscemaTeeContentHandlerFactory(text, xml);
        return ascemaTeeFac;
    }
}
