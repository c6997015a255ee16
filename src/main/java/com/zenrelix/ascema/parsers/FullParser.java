/*
 * Parses a stream with a Tika AutoDetectParser built from the supplied configuration and returns
 * its plain text, an XML rendering and its metadata as a ParseResult. The constructor builds the
 * parser and transformer factory that every later parse shares, and it also raises Apache POI's
 * byte-array limit for the whole process. Both public fullParse methods funnel into extractFull,
 * which runs one parse whose SAX events are teed into a text handler and an XML handler. Failures
 * are logged and give an empty ParseResult rather than an exception.
 */
package com.zenrelix.ascema.parsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.util.IOUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.pdf.PDFParserConfig;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.TeeContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Performs a fullparse of the contents of a file. Does not use the embedded
 * file logic of Tika or read passwords from Metadata etc.
 */
public class FullParser {

    private final static Logger LOG = Logger.getLogger(FullParser.class.getName());

    private final Parser parser;
    private final SAXTransformerFactory factory;

    /**
     * The configuration stream is read once here, and configuration errors propagate to the
     * caller.
     */
    FullParser(InputStream is) throws TikaException, IOException, SAXException {
        TikaConfig config = new TikaConfig(is);
        parser = new AutoDetectParser(config);
        // Used to build up the consolidate XML view
        factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        // raise the maximum byte array size Apache POI will allocate
        IOUtils.setByteArrayMaxOverride(ParserConstants.MAX_BYTE_ARRAY_POI);
    }

    public ParseResult fullParse(InputStream contentsAsInputStream) {
        return extractFull(contentsAsInputStream);
    }

    public ParseResult fullParse(ByteBuffer bytes) {
        // Only the bytes between the buffer's position and limit are copied, read through a
        // duplicate so the caller's position is untouched; read-only and direct buffers work too.
        ByteBuffer view = bytes.duplicate();
        byte[] content = new byte[view.remaining()];
        view.get(content);
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(content)) {
            return extractFull(byteStream);
        } catch (IOException ex) {
            // The only checked IOException on this path comes from closing the byte stream in
            // try-with-resources, since extractFull declares none.
            Logger.
                getLogger(FullParser.class.
                    getName()).
                log(Level.SEVERE,
                    null,
                    ex);
            return new ParseResult();
        }
    }

    /**
     * A null stream or any caught failure returns the no-argument ParseResult, whose metadata is
     * null, so callers must check getMetadata before use; a non-null stream is closed whether the
     * parse succeeds or not.
     */
    ParseResult extractFull(InputStream stream) {
        ParseResult ret = new ParseResult();

        if (null == stream) {
            return ret;
        }

        StringWriter textBuffer = new StringWriter();
        StringWriter xmlBuffer = new StringWriter();

        Metadata metadata = new Metadata();
        PDFParserConfig pdfConfig = new PDFParserConfig();
        // Sorting by position orders PDF text as it appears on the page rather than in
        // content-stream order.
        pdfConfig.setSortByPosition(true);

        ParseContext ctx = new ParseContext();
        // Registering the same parser in the context lets Tika hand embedded documents met during
        // the parse to it.
        ctx.set( Parser.class, this.parser);
        ctx.set( PDFParserConfig.class, pdfConfig);

        // The tee forwards each SAX event to both handlers, so a single parse pass fills both
        // buffers.
        ContentHandler handler = new TeeContentHandler(getTextContentHandler(textBuffer), getXmlContentHandler(xmlBuffer));

        try {
            this.parser.parse(stream, handler, metadata, ctx);
            ret = new ParseResult(textBuffer.toString(), xmlBuffer.toString(), metadata);
        } catch (NoClassDefFoundError | IOException | SAXException | TikaException ex) {
            LOG.log(Level.WARNING, null, ex);
        } finally {
            try {
                stream.close();
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }

        return ret;
    }

    /**
     * The transformer serialises the incoming SAX events as XML into the writer; if it cannot be
     * configured, null is returned.
     */
    private ContentHandler getXmlContentHandler(Writer writer) {
        TransformerHandler handler = null;
        try {
            handler = factory.newTransformerHandler();
            handler.getTransformer().setOutputProperty("method", "xml");
            handler.setResult(new StreamResult(writer));
        } catch (TransformerConfigurationException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

        return handler;
    }

    private ContentHandler getTextContentHandler(Writer writer) {
        //text content handler
        ContentHandler handler = new BodyContentHandler(-1);
        try {
            writer.write(handler.toString());
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        // The returned handler writes only the text inside the document body to the writer, with
        // no size limit.
        return new BodyContentHandler(writer);
    }

}
