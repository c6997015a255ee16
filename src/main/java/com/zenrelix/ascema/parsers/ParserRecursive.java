/*
 * Parses documents with Tika, recursing into embedded documents, and reports each outcome through
 * an IParserCallback rather than by return value or exception. Each of the three parse entry
 * points wraps its input in a TikaInputStream and hands it to extractText. extractText builds a
 * fresh RecursiveParserWrapper around the shared AutoDetectParser and sorts failures into
 * password-protected or unprocessable callbacks. When a failure looks like an unsupported zip,
 * extractText throws ZipUnsupportedException instead; only the Path entry point recovers, by
 * reopening the file as a ZipFile and parsing each entry with ParserSimple. Subclasses change the
 * content produced by overriding createContentHandlerFac.
 */
package com.zenrelix.ascema.parsers;

import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.parsers.exceptions.ZipUnsupportedException;
import com.zenrelix.ascema.parsers.recursive.AscemaRecursiveMetadataParserHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.util.IOUtils;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.EncryptedDocumentException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.RecursiveParserWrapper;
import org.apache.tika.sax.BasicContentHandlerFactory;
import org.apache.tika.sax.ContentHandlerFactory;
import org.xml.sax.SAXException;

/**
 * Interface to Tika Parser
 *
 */
public  class ParserRecursive {

    private static final Logger LOG = Logger.getLogger(ParserRecursive.class.getName());

    /**
     * Built once from config and reused by every extractText call, each of which wraps it in a new
     * RecursiveParserWrapper.
     */
    private final AutoDetectParser autoDetectParser;
    private final TikaConfig config;

    /**
     * Reads the Tika configuration from is. The POI byte-array cap is a static setting, so every
     * construction applies it for the whole JVM.
     */
    ParserRecursive(InputStream is) throws TikaException, IOException, SAXException {
        config = new TikaConfig(is);
        autoDetectParser = new AutoDetectParser(config);
        IOUtils.setByteArrayMaxOverride(ParserConstants.MAX_BYTE_ARRAY_POI);
    }


    public void parse(String pathForLogging, byte[] bytes, IParserCallback callback) {
        // Null or empty input is ignored and no callback is made.
        if (bytes == null || bytes.length == 0) return;
        try (TikaInputStream tikaStr = TikaInputStream.get(bytes)) {
            extractText(pathForLogging, tikaStr, callback);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, ex.getMessage());
        } catch (ZipUnsupportedException ex) {
            callback.onUnProcessable(new UnprocessableFileException(pathForLogging, ex));
        }

    }

    /**
     * @param pathForLogging filepath used for logging and debugging
     * @param is The inputstream
     * @param callback Interface to callback when parsing is finished
     */
    public void parse(String pathForLogging, InputStream is, IParserCallback callback) {
        // A null stream returns without any callback.
        if (is == null) return;

        try (TikaInputStream tikaStr = TikaInputStream.get(is)) {
            extractText(pathForLogging, tikaStr, callback);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, ex.getMessage());
        } catch (ZipUnsupportedException ex) {
            callback.onUnProcessable(new UnprocessableFileException(pathForLogging, ex));
        }

    }

    /**
     * @param path   Path to file
     * @param callback Interface to callback when parsing is finished
     */
    public void parse(Path path, IParserCallback callback) {


        try (TikaInputStream str = TikaInputStream.get(path)) {
            extractText(path.toString(), str, callback);
        } catch (IOException ex) {
            // Unlike the other two entry points, an I/O failure here is also reported to the
            // callback.
            Logger.getLogger(ParserRecursive.class.getName()).log(Level.SEVERE, ex.getMessage());
            callback.onUnProcessable(new UnprocessableFileException(path.toString(), ex));
        } catch (ZipUnsupportedException ex) {
            // The input is a file on disk, so it can be reopened as a ZipFile and its entries
            // parsed one by one.
            LOG.info("Unsupported Zip - try another way");
            try {
                parseUnsupportedZip(path, callback);
            } catch (UnprocessableFileException ex1) {
                callback.onUnProcessable(ex1);
            }
        }
    }




    /* OVERRIDE TO GET CONVERT TO XML */
    ContentHandlerFactory createContentHandlerFac(){
        // Plain text only. The -1 disables the write limit, so long documents are not truncated.
        return new BasicContentHandlerFactory(BasicContentHandlerFactory.HANDLER_TYPE.TEXT, -1);
    }

    void extractText(String pathForLogging, TikaInputStream stream, IParserCallback callback) throws ZipUnsupportedException {
        // The true argument makes the wrapper catch exceptions from embedded documents instead of
        // aborting the whole parse.
        RecursiveParserWrapper parser = new RecursiveParserWrapper(autoDetectParser, true);
        ParseContext context = new ParseContext();
        // Registering the wrapper as the context parser routes embedded documents back through it,
        // which is what makes the parse recursive.
        context.set(Parser.class, parser);
        // Every password-protected report carries this object, so it holds whatever metadata was
        // read before the failure.
        Metadata metadata = new Metadata();

        ContentHandlerFactory contentHandlerFactory = createContentHandlerFac();
        AscemaRecursiveMetadataParserHandler handler = new AscemaRecursiveMetadataParserHandler(contentHandlerFactory, callback);
        try {
            parser.parse(stream, handler, metadata, context);

        } catch (SAXException e) {
            // A SAXException is classified by its cause. An encrypted document is reported as
            // password protected, a TikaException may signal an unsupported zip, and anything else
            // is unprocessable.
            Throwable t = e.getCause();
            if (t == null) {
                LOG.warning(e.getMessage());
                callback.onUnProcessable(new UnprocessableFileException(pathForLogging, e));
            }
            if (t instanceof EncryptedDocumentException ex1) {
                callback.onPasswordProtected(new PasswordProtectedWithMetadataException(ex1.getMessage(), metadata));
            } else if (t instanceof TikaException ex2) {
                // THIS is probably due to unsupported zip features
                if (ex2.getMessage().equals("UnsupportedZipFeature") || (pathForLogging != null && pathForLogging.endsWith("zip"))) {
                    // Let the caller try another parsing method
                    throw new ZipUnsupportedException(ex2.getMessage());
                }

                callback.onUnProcessable(new UnprocessableFileException(pathForLogging, t));
            } else if (t != null) {
                LOG.warning(e.getMessage());
                callback.onUnProcessable(new UnprocessableFileException(pathForLogging, t));
            }

        } catch (EncryptedDocumentException ex) {
            // EncryptedDocumentException is a TikaException subclass, so it must be caught before
            // the general TikaException branch below.
            callback.onPasswordProtected(new PasswordProtectedWithMetadataException(ex.getMessage(), metadata));
        } catch (TikaException e) {
            // Keeps this branch to at most one callback. It is set when a password-protected
            // report is made; otherwise the exception falls through to onUnProcessable.
            boolean called = false;
            // The zip test passes on a message of exactly UnsupportedZipFeature, or on any message
            // when the path ends in zip, such as report.zip. In either case the exception is
            // rethrown for the caller's fallback. A null message skips both this test and the
            // encrypted test.
            if (e.getMessage() != null) {
                // THIS is probably due to unsupported zip features
                if (e.getMessage().equals("UnsupportedZipFeature") || (pathForLogging != null && pathForLogging.endsWith("zip"))) {
                    // Let the caller try another parsing method
                    throw new ZipUnsupportedException(e.getMessage());
                }

                // Encryption is detected by substring, so a message such as "file is encrypted" is
                // reported as password protected.
                if (e.getMessage().contains("encrypted")) {
                    callback.onPasswordProtected(new PasswordProtectedWithMetadataException(e.getMessage(), metadata));
                    called= true;
                }
            }
            if (!called) {
                // If the top-level message did not mention encryption, the cause's message is
                // checked the same way.
                Throwable t = e.getCause();
                if (t != null) {
                    if (t.getMessage() != null) {
                        LOG.warning(t.getMessage());
                        if (t.getMessage().contains("encrypted")) {
                            callback.onPasswordProtected(new PasswordProtectedWithMetadataException(t.getMessage(), metadata));
                            called = true;
                        }
                    }
                }
            }
            if (!called) callback.onUnProcessable(new UnprocessableFileException(pathForLogging, e));
        } catch (IOException e) {
            callback.onUnProcessable(new UnprocessableFileException(pathForLogging, e));
        } catch (Throwable e) {
            // Everything else, Errors included, is logged and reported as unprocessable, so no
            // throwable reaches the caller.
            LOG.log(Level.WARNING,"Exception in {0}  {1}",new Object[] { pathForLogging, e.getMessage()});

            callback.onUnProcessable(new UnprocessableFileException(pathForLogging, e));
        }
    }

    /**
     * Try to use {@link ParserSimple} to parse each entry of the zip file separately, passing a ParseResult
     * per entry to the callback.
     *
     * @param path Path to an unsupported Zip file which parse failed on
     * @param callback Interface to pass back success or failure
     */
    private void parseUnsupportedZip(Path path, IParserCallback callback) throws UnprocessableFileException {

        // Entries are parsed non-recursively by a separate simple parser, and each entry produces
        // its own callback result.
        ParserSimple parserSimple = ParserFactory.buildSimpleParser();

        try (ZipFile zip = new ZipFile(path.toFile())) {

            final Iterator<? extends ZipEntry> it = zip.entries().asIterator();
            // A failing entry is logged and skipped while the remaining entries are still parsed.
            // NoClassDefFoundError is caught as well, so a missing parser class loses only that
            // entry.
            it.forEachRemaining(entry -> {
                InputStream is = null;
                try {
                    is = zip.getInputStream(entry);
                    parserSimple.parse(is, callback);
                } catch (NoClassDefFoundError | IOException | SAXException | TikaException ex1 ) {
                    Logger.getLogger(ParserRecursive.class.getName()).log(Level.SEVERE, null, ex1);
                }
            });



        } catch (Exception ex) {
            // A failure to open or walk the archive itself becomes an UnprocessableFileException
            // for the caller to report.
            Logger.getLogger(ParserRecursive.class.getName()).log(Level.SEVERE, ex.getMessage());
            throw new UnprocessableFileException(path.toString(), ex);
        }
    }


    /**
     * Gives code in the same package access to the configuration.
     */
    TikaConfig getConfig() {
        return config;
    }
}
