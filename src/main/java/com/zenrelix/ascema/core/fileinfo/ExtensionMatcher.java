/*
 * Decides whether a file name carries one of a configured set of extensions, using one glob
 * PathMatcher built in the constructor. It also decides whether a file's reported MIME type should
 * be ignored. With allFiles or an empty set the glob matches anything and names without a dot are
 * accepted too; otherwise the extensions are joined into a brace glob. The String form of matches
 * falls back to testing only the extension when the name cannot be turned into a Path.
 */
package com.zenrelix.ascema.core.fileinfo;

import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ExtensionMatcher {

    private final PathMatcher matcher;
    private final boolean extensionsAreSet;

    /**
     * Consulted only by ignoreReportedMimeType when no extensions are configured; the entries are
     * lower case and are compared with a lower-cased extension.
     */
    private static final Set<String> extensionsThatReportAsBinary = new HashSet<>();

    static {
        extensionsThatReportAsBinary.add("doc");
        extensionsThatReportAsBinary.add("odt");
        extensionsThatReportAsBinary.add("pdf");
    }

    /**
     * A glob cannot express "no dot", so dotless names are handled by this flag instead. It is set
     * when everything is matched or when an empty string is among the extensions.
     */
    private boolean matchFilesThatHaveNoExtension = false;

    public ExtensionMatcher(boolean allFiles, Set<String> extensions) {
        String glob = "*"; // match anything
        if (allFiles || extensions.isEmpty()) {
            this.extensionsAreSet = false;
            this.matchFilesThatHaveNoExtension = true;
        } else {
            this.extensionsAreSet = true;
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            // A leading "*." or "." is stripped, so "*.pdf", ".pdf" and "pdf" all give "pdf". The
            // set {"pdf", ".txt"} builds "*.{pdf,txt}", in the set's iteration order.
            for (String e : extensions) {
                if (e.isEmpty()) {
                    this.matchFilesThatHaveNoExtension = true;
                } else {
                    String extGlob;
                    if (e.startsWith("*.")) {
                        extGlob = e.substring(2);
                    } else if (e.startsWith(".")) {
                        extGlob = e.substring(1);
                    } else {
                        extGlob = e;
                    }
                    if (first) {
                        first = false;
                    } else {
                        builder.append(",");
                    }
                    builder.append(extGlob);
                }
            }
            glob = "*.{" + builder.toString() + "}";
        }
        // A glob "*" does not cross directory separators, which is why the Path overload matches
        // only the last name element.
        this.matcher = FileSystems.getDefault().getPathMatcher("glob:" + glob);
    }
    
    public boolean matches(String fileName) {
        try {
            // Paths.get throws InvalidPathException for characters the default file system
            // rejects; only then is the fallback below used.
            return matches(Paths.get(fileName));
        } catch (InvalidPathException e) {
            // assume local file name
            int i = fileName.lastIndexOf('.');
            if (i < 0) {
                return matchFilesThatHaveNoExtension;
            }
            
            // Putting the extension on a fixed base name means only the extension decides. For
            // example, a rejected name ending in ".pdf" is tested as "dummy.pdf".
            final String dummy = "dummy" + fileName.substring(i);
            try {
                return matcher.matches(Paths.get(dummy));
            } catch (InvalidPathException e2) {
                // the extension has strange characters, so match by default
                return true;   
            }
        }
    }

    public boolean matches(Path fileName) {
        if (fileName == null) {
            return false;
        }
        // The dot is searched in the whole path string, so a dot in a directory name, as in
        // "dir.d/readme", counts as an extension and the glob then decides on "readme".
        int i = fileName.toString().lastIndexOf('.');
        if (i < 0) {
            // no extension
            return matchFilesThatHaveNoExtension;
        }

        return matcher.matches(fileName.getFileName());
    }

    /**
     * With extensions configured, the reported type is ignored for names that match them.
     * Otherwise it is ignored only for the fixed binary-reporting extensions; lower-casing makes
     * "Report.PDF" give true.
     */
    public boolean ignoreReportedMimeType(String filePath) {
        filePath = filePath.replaceAll("[^a-zA-Z0-9\\._]+<> ", "_");
        if (extensionsAreSet) {
            try {
                Path path = Paths.get(filePath);
                return matches(path.getFileName());
            } catch (InvalidPathException e) {
                // invalid file name, do not ignore the reported type
                return false;
            }
        } else {
            // A path with no dot or a trailing dot leaves the extension empty, and the reported
            // type is then kept.
            String extension = "";
            int i = filePath.lastIndexOf('.');
            if (i >= 0) {
                extension = filePath.substring(i + 1);
            }
            if (!extension.isEmpty()) {
                return extensionsThatReportAsBinary.contains(extension.toLowerCase(Locale.ROOT));
            } else {
                return false;
            }
        }
    }
    
    
}
