/*
 * Runs non-recursive Tika parsing with one AutoDetectParser and one ParseContext, built at
 * construction and shared by every call. Results come back three ways: the callback form wraps
 * body text and metadata in a ParseResult, the String forms return body text (empty on failure),
 * and the metadata forms parse while discarding the text. Both extractText and extractJustMetadata
 * close the stream they are given, so callers must not reuse it afterwards.
 */
package com.zenrelix.ascema.parsers;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.util.IOUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.apache.tika.sax.WriteOutContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Local simple tika parsing to items extracted  into an in memory object {@link ParseResult}
 */
public class ParserSimple {


    private final Parser parser;
    private final ParseContext context;

    ParserSimple(InputStream is) throws TikaException, IOException, SAXException {
        TikaConfig config = new TikaConfig(is);
        parser = new AutoDetectParser(config);
        context = new ParseContext();
        // Setting the parser in the context lets Tika parse embedded documents with the same
        // parser, with their text going into the same handler.
        context.set(Parser.class, parser);

        // A static POI setting, so it applies JVM-wide.
        IOUtils.setByteArrayMaxOverride(ParserConstants.MAX_BYTE_ARRAY_POI);
    }

    /**
     * Unlike the String forms, failures here propagate to the caller and the callback is invoked
     * only on success. The -1 lifts the body length limit.
     */
    public void parse(InputStream stream, IParserCallback callback) throws NoClassDefFoundError, IOException, SAXException, TikaException {
        context.set(Parser.class, parser);

        Metadata metadata = new Metadata();
        ContentHandler toXMLConverter = new BodyContentHandler(-1);
        parser.parse(stream, toXMLConverter, metadata, context);

        ParseResult ret = new ParseResult(toXMLConverter.toString(), metadata);

        callback.callback(ret);
    }


    /**
     * Returns the empty string when parsing fails; the error is logged.
     */
    public String parse(byte[] bytes) {
        String ret = "";
        TikaInputStream tikaStr = null;
        try {
            tikaStr = TikaInputStream.get(new ByteArrayInputStream(bytes));
            ret = extractText(tikaStr);
        } catch (NoClassDefFoundError | IOException | TikaException ex) {
            Logger.getLogger(ParserSimple.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (tikaStr != null){
                    tikaStr.close();;
                }
            } catch (IOException ex) {
                Logger.getLogger(ParserSimple.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ret;
    }


    public String parse(Path path) throws IOException {
        InputStream str = TikaInputStream.get(path);
        return parse(str, path.toString());
    }

    /**
     * Non-I/O parse failures are logged and yield an empty string, while other IOExceptions
     * propagate. The finally block always closes str before returning.
     */
    public String parse(InputStream str, String pathForLogging) throws IOException {
        TikaInputStream tikaStr = TikaInputStream.get(str);
        String s = "";
        try {
            s = extractText(tikaStr);
        } catch (java.io.FileNotFoundException e) {
            Logger.getLogger(ParserSimple.class.getName()).log(Level.INFO, "File not found - try again in 1 second");
            try {
                Thread.sleep(1000);
                s = extractText(tikaStr);
            } catch (InterruptedException e1) {

            } catch (NoClassDefFoundError | TikaException ex) {
                Logger.getLogger(ParserSimple.class.getName())
                        .log(Level.WARNING, "Failed to parse second time {0} {1}", new Object[]{pathForLogging, ex.getLocalizedMessage()});
            }
        } catch (NoClassDefFoundError | TikaException ex) {
            Logger.getLogger(ParserSimple.class.getName())
                    .log(Level.WARNING, "Failed to parse {0} {1}", new Object[]{pathForLogging, ex.getLocalizedMessage()});
        } finally {
            try {
                str.close();
            } catch (IOException ex) {
                Logger.getLogger(ParserSimple.class.getName()).log(Level.SEVERE, ex.getLocalizedMessage());
            }
        }
        return s;
    }

    public String extractText(TikaInputStream stream) throws IOException, TikaException {

        // The -1 means no write limit, so the full body text is kept.
        WriteOutContentHandler handler = new WriteOutContentHandler(-1);

        // The try-with-resources closes the caller's stream once parsing ends.
        try (TikaInputStream stream1 = stream) {
            parser.parse(stream, new BodyContentHandler(handler), new Metadata(), context);
        } catch (SAXException e) {
            Logger.getLogger(ParserSimple.class.getName()).log(Level.SEVERE, null, e);
            throw new TikaException("Failed in saxparser");
        }

        return handler.toString();
    }
    public Metadata parseJustMetadata(Path path) throws IOException, TikaException {
        TikaInputStream str = TikaInputStream.get(path);

        return extractJustMetadata(str);
    }

    /**
     * Returns null when the stream cannot be created or extraction throws; such failures are
     * logged, not rethrown.
     */
    public Metadata parseJustMetadata(byte[] bytes) throws IOException, TikaException {
        Metadata ret = null;
        TikaInputStream tikaStr = null;
        try {
            tikaStr = TikaInputStream.get(new ByteArrayInputStream(bytes));
            ret = extractJustMetadata(tikaStr);
        } catch (NoClassDefFoundError | IOException | TikaException ex) {
            Logger.getLogger(ParserSimple.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (tikaStr != null){
                    tikaStr.close();;
                }
            } catch (IOException ex) {
                Logger.getLogger(ParserSimple.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ret;    }

    Metadata extractJustMetadata(TikaInputStream stream) throws IOException, TikaException {
        // Wrapping a DefaultHandler discards all body text, so only metadata is gathered.
        BodyContentHandler nullHandler = new BodyContentHandler(new DefaultHandler());


        Metadata ret = new Metadata();
        try (TikaInputStream stream1 = stream) {
            parser.parse(stream, nullHandler, ret, context);
        } catch (Exception e) {
            Logger.getLogger(ParserSimple.class.getName()).log(Level.WARNING, e.getMessage());
        }
        return ret;
    }



}
