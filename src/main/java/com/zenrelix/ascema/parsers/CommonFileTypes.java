package com.zenrelix.ascema.parsers;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/**
 * This class defines lists of common file extensions grouped by the kind of
 * content they hold (binary, OCR-able images, text documents, compressed).
 *
 * External applications can use it to limit parsing to the file types
 * they are interested in.
 */
public class CommonFileTypes {

    /** holds a list of common extensions for binary types */
    private final static Set<String> binary = new HashSet<String>();
    /** holds a list of common extensions for binary types that we can OCR */
    private final static Set<String> binary_ocrable = new HashSet<String>();
    /** holds a list of common extensions for text document types */
    private final static Set<String> text = new HashSet<String>();
    /** holds a list of common compression library */
    private final static Set<String> compressed = new HashSet<String>();

    static {
        // define common known binary file extensions
        binary.add(".aac");
        binary.add(".avi");
        binary.add(".bin");
        binary.add(".aif");
        binary.add(".cab");
        binary.add(".cda");
        binary.add(".dll");
        binary.add(".exe");
        binary.add(".iso");
        binary.add(".class");
        binary.add(".m4a");
        binary.add(".mid");
        binary.add(".mov");
        binary.add(".mp3");
        binary.add(".mp4");
        binary.add(".mpeg");
        binary.add(".mpg");
        binary.add(".msi");
        binary.add(".vob");
        binary.add(".wav");
        binary.add(".wma");
        // Define Known OCR able file types.
        binary_ocrable.add(".pbm");
        binary_ocrable.add(".pgm");
        binary_ocrable.add(".ppm");
        binary_ocrable.add(".jpx");
        binary_ocrable.add(".jpeg");
        binary_ocrable.add(".jpg");
        binary_ocrable.add(".jp2");
        binary_ocrable.add(".tiff");
        binary_ocrable.add(".tif");
        binary_ocrable.add(".gif");
        binary_ocrable.add(".bmp");
        binary_ocrable.add(".png");
        binary_ocrable.add(".apng");
        binary_ocrable.add(".avif");
        binary_ocrable.add(".apng");
        binary_ocrable.add(".webp");
        // define Text file types
        text.addAll(Arrays.asList(".doc", ".docx", ".dot", ".dotx", ".docb", ".docm", ".dotm", ".psw"));
        text.addAll(Arrays.asList(".xls", ".xlt", ".xlm", ".xlsx", ".xltx", ".xltm"));
        text.addAll(Arrays.asList(".ppt", ".pot", ".pps", ".pptx", ".pptm", ".potx", ".potm", ".ppsm", ".ppsx", ".sldx", ".sldm"));
        text.addAll(Arrays.asList(".odt", ".ods", ".odp"));
        text.addAll(Arrays.asList(".pages", ".numbers", ".key"));
        text.addAll(Arrays.asList(".txt", ".rtf", ".tex", ".csv", ".rtf"));
        text.addAll(Arrays.asList(".pdf"));
        text.addAll(Arrays.asList(".xml", ".ooxml"));
        text.addAll(Arrays.asList(".asp", ".aspx", ".css", ".htm", ".html", ".js", ".jsp", ".php", ".xhtml", ".ts", ".scss"));
        text.addAll(Arrays.asList(".epub"));
        text.addAll(Arrays.asList(".msg", ".mbox", ".pst", ".ost", ".eml"));
        text.addAll(Arrays.asList(".id_rsa", ".pem", ".der", ".key", ".p12", ".pkk", ".pfx"));
        text.addAll(Arrays.asList(".java", ".cpp", ".cxx", ".h", ".erl", ".go", ".groovy", ".json", ".lua", ".mm", ".php", ".py", ".rb", ".rs"));
        // define Compression file types
        compressed.addAll(Arrays.asList(".zip", ".a", ".ar", ".cpio", ".tar", ".gz", ".xz", ".pac", ".7z", ".bz2", ".arj", ".lzma", ".sz", ".z"));
    }

    /**
     * Gets the mime type of a file
     * @param filename path of the file; only its file name is used
     * @return the mime type, or Optional.empty() for no known file extension
     */
    public static Optional<MimeType> getType(Path filename) {
        // getFileName() strips the directories so a dot in a folder name cannot be taken as the
        // extension; a root path has no file name and would fail here.
        return getType(filename.getFileName().toString());
    }

    /**
     * Gets the mime type of a file
     * @param filename filename with not path list of directories
     * @return the mime type, or Optional.empty() for unknown file extension
     */
    public static Optional<MimeType> getType(String filename) {

        // An empty extension means no dot was found; it can never match a set entry, so the
        // lookups below are skipped.
        String extension = "";

        // The last dot is used, so "archive.tar.gz" yields ".gz" and is classed as ZIP, not by
        // ".tar". A leading-dot name such as ".bashrc" yields the whole name as its extension.
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex >= 0) {
            // The substring keeps the dot and is lower-cased because every set entry is stored
            // lower-case with a leading dot; "Report.PDF" becomes ".pdf".
            extension = filename.substring(dotIndex).toLowerCase();
        }

        if (!extension.isEmpty()) {
            // Order matters where an extension appears in more than one set: the first match wins,
            // with text checked before binary, OCR-able and compressed.
            if (text.contains(extension)) {
                return Optional.of(MimeType.TEXT);
            }
            if (binary.contains(extension)) {
                return Optional.of(MimeType.BINARY);
            }
            if (binary_ocrable.contains(extension)) {
                return Optional.of(MimeType.OCR_ABLE);
            }
            if (compressed.contains(extension)) {
                return Optional.of(MimeType.ZIP);
            }
        }

        // Both no extension and an extension in none of the sets give empty, so callers cannot
        // tell the two apart.
        return Optional.empty();
    }
}
