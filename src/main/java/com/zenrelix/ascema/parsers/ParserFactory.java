package com.zenrelix.ascema.parsers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.tika.exception.TikaException;
import org.xml.sax.SAXException;

/**
 * Builds the different parsers, each initialised from the tika configuration
 * (with or without OCR support).
 *
 * Note: method names contains build[x] instead of get[x]. The reason is that
 * there is currently no caching logic, and so every call creates a new
 * parser.
 */
public class ParserFactory {

    private final static Logger LOG = Logger.getLogger(ParserFactory.class.getName());
    // Tika OCR config file
    private final static String OCR_CONFIG = "tikaocr.xml";
    // set to true if we want OCR capabilities
    private static boolean useOCR = false;
    // holds the location of the ocr file to use
    private static String ocrTikaConfigPath = "";
    // this is used during testing
    private static InputStream configIsForTesting = null;

    /**
     * Call this to enable OCR support. Uses the OCR config file in the
     * working folder, copying the bundled template there if it is missing.
     */
    public static void useOCR(String workingFolder) {
        useOCR = true;
        initConfigFile(workingFolder);
    }

    public static void disableOCR() {
        useOCR = false;
    }

    static void setConfigInputStreamForTesting(InputStream configIs) {
        // Turning OCR on is needed because getConfigInputStream only looks at the test stream when
        // useOCR is true.
        useOCR = true;
        configIsForTesting = configIs;
    }

    /**
     * Simple parse that recursive parse a file and builds the required
     * callbacks.
     *
     * @return parse that handle nested zip files or attached logic.
     */
    public static ParserSimple buildSimpleParser() {
        try {
            InputStream is = getConfigInputStream();
            return new ParserSimple(is);
        } catch (TikaException | IOException | SAXException ex) {
            LOG.
                log(Level.SEVERE,
                    "Error initialising tika {0}",
                    ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Performs a full recursive parse of the possible nested structure of a
     * file, for example: a pdf files attached in a password protect zip file
     * attached to excel file. Or a zip that contain other zip with
     * identification of the contents and metadata to a call back to report
     * progress. Also when event indicate that a file encrypted or failed to process
     * a less expensive object is pushed to log to indicate these conditions.
     *
     * @return object that support full recursive parsing.
     */
    public static ParserRecursive buildRecurisveParser() {
        try {
            InputStream is = getConfigInputStream();
            return new ParserRecursive(is);
        } catch (TikaException | IOException | SAXException ex) {
            LOG.
                log(Level.SEVERE,
                    "Error initialising tika {0}",
                    ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Performs a full recursive parse of the possible nested structure of a
     * file, for example: a pdf files attached in a password protect zip file
     * attached to excel file. Or a zip that contain other zip with
     * identification of the contents and metadata to a call back to report
     * progress. Also when event indicate that a file encrypted or failed to process
     * a less expensive object is pushed to log to indicate these conditions.
     *
     * @return object that support full recursive parsing and returns XML
     * document.
     */
    public static ParserRecursiveWithXML buildRecurisveParserWithXml() {
        try {
            InputStream is = getConfigInputStream();
            return new ParserRecursiveWithXML(is);
        } catch (TikaException | IOException | SAXException ex) {
            LOG.
                log(Level.SEVERE,
                    "Error initialising tika {0}",
                    ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Returns a parser that does a full parse of an InputStream does not
     * attempt to enumerate nested files, passwords or recursively parse.
     */
    public static FullParser buildFullParser() {
        try {
            InputStream is = getConfigInputStream();
            return new FullParser(is);
        } catch (TikaException | IOException | SAXException ex) {
            LOG.
                log(Level.SEVERE,
                    "Error initialising tika {0}",
                    ex.getLocalizedMessage());
            return null;
        }
    }

    /**
     * @return a detector for streams and for suggested file names.
     */
    public static TikaMimeTypeDetector buildDetector() {
        try {
            // Each call makes a new detector; on failure it logs and returns null.
            return new TikaMimeTypeDetector();
        } catch (TikaException | IOException ex) {
            Logger.
                getLogger(ParserFactory.class.
                    getName()).
                log(Level.SEVERE,
                    null,
                    ex);
            return null;
        }
    }

    // not very OOP but this provides breaking point for testing
    private static InputStream getConfigInputStream() {
        // The non-OCR path always loads the bundled config from the classpath, ignoring any test
        // stream.
        if (!useOCR) {
            return ParserFactory.class.getResourceAsStream("/tikaconfig/tika.xml");
        } else if (configIsForTesting != null) {
            // used for unit testing only.
            return configIsForTesting;
        } else {
            try {
                // If copying the template failed, the path is an empty string, this open fails and
                // the bundled non-OCR config is used instead.
                return new FileInputStream(ocrTikaConfigPath);
            } catch (FileNotFoundException ex) {
                Logger.
                    getLogger(ParserFactory.class.
                        getName()).
                    log(Level.SEVERE,
                        null,
                        ex);
                LOG.
                    log(Level.WARNING,
                        "Failed to load ocr config file {0}",
                        ocrTikaConfigPath);
                return ParserFactory.class.getResourceAsStream("/tikaconfig/tika.xml");
            }
        }
    }

    private static void initConfigFile(String workingFolder) {
        File folder = new File(workingFolder);
        Path folderPath = folder.toPath();

        Path tryOne = Paths.get(folderPath.toString(), OCR_CONFIG);
        // An existing file is kept as it is, so local edits to the OCR config survive later calls;
        // it is only copied when absent.
        if (Files.exists(tryOne)) {
            LOG.
                log(Level.INFO,
                    "found existing ocr config file {0}",
                    tryOne.toString());
            ocrTikaConfigPath = tryOne.toString();
        } else {
            ocrTikaConfigPath = copyFile(workingFolder);
        }

    }

    private static String copyFile(String workingFolder) {
        try {
            LOG.info("Copy template ocr file");
            URL inputUrl = ParserFactory.class.
                getResource("/tikaconfig/tikaocr.xml");
            // The destination name matches OCR_CONFIG, so the next call finds this copy and does
            // not copy again.
            File dest = new File(workingFolder + File.separator + OCR_CONFIG);
            FileUtils.copyURLToFile(inputUrl, dest);
            return dest.getAbsolutePath();
        } catch (IOException ex) {
            Logger.
                getLogger(ParserFactory.class.
                    getName()).
                log(Level.SEVERE,
                    null,
                    ex);
            // An empty path is returned on failure rather than throwing; getConfigInputStream then
            // falls back to the bundled config.
            return "";
        }
    }
}
