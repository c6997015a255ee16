/*
 * Turns Bitbucket commit diffs into FileInfo records that hold a path, a link and the text to
 * scan, and feeds JGit diff entries to a blob callback. Server diffs arrive as JSON, and only the
 * lines of ADDED segments are kept from them. Cloud diffs arrive as unified diff text and are
 * parsed line by line. Binary files in either form are fetched whole through the given REST
 * client. For local repositories, processDiffEntry reads the new blob and asks the shared detector
 * for its type; for text files it can cut the content down to the inserted or replaced line ranges
 * before calling back. All methods are static and share nothing between calls besides the logger
 * and the detector.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.IFileBlobCallback;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.FileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.TikaMimeTypeDetector;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiffProcessor {

    private static final Logger LOG = Logger.getLogger(DiffProcessor.class.getName());

    /**
     * Built once when the class loads and shared by every call to getMimeType; its result decides
     * whether a file may be reduced to its changed lines.
     */
    private static final TikaMimeTypeDetector detector = ParserFactory.buildDetector();

    /**
     * Reads only the first entry of the JSON diff and takes its path from destination, falling
     * back to source when destination is absent. Returns empty when there are no diffs or no
     * hunks. Otherwise the FileInfo carries the concatenated text of the ADDED lines, and its
     * content stays unset when there is no such line.
     */
    static Optional<FileInfo> processSingleDiffOnPremForConfirm(JSONObject diff) {
        FileInfo ret = new FileInfo();
        StringBuilder sbFileContents = new StringBuilder();
        JSONArray diffArray = diff.getJSONArray("diffs");

        // Extra entries are only logged and are then ignored.
        if (diffArray.length() > 1) {
            LOG.warning("more than one diff in confirm?");
        }
        if (diffArray.length() == 0) {
            LOG.warning("empty diff in confirm?");
            return Optional.empty();
        }

        JSONObject diffObj = diffArray.getJSONObject(0);

        //destination.toString => file path
        JSONObject destOrSrcObj = (diffObj.optJSONObject("destination") == null)
                ? diffObj.optJSONObject("source") : diffObj.optJSONObject("destination");
        // The path is set before the hunk check, yet a missing hunks array still returns empty
        // rather than a FileInfo with this path.
        String diffPath = destOrSrcObj.getString("toString");
        ret.setPath(diffPath);

        //hunks array
        JSONArray hunksArray = diffObj.optJSONArray("hunks");
        if (hunksArray == null) {
            return Optional.empty();
        }
        for (int hunksArrayIndex = 0; hunksArrayIndex < hunksArray.length(); hunksArrayIndex++) {
            JSONObject hunkObj = hunksArray.getJSONObject(hunksArrayIndex);
            //segments array
            JSONArray segmentsArray = hunkObj.optJSONArray("segments");
            if (segmentsArray != null) {
                for (int segmentsArrayIndex = 0; segmentsArrayIndex < segmentsArray.length(); segmentsArrayIndex++) {
                    JSONObject segObj = segmentsArray.getJSONObject(segmentsArrayIndex);
                    // only added segments are collected
                    if (segObj.getString("type").equals("ADDED")) {
                        //lines array
                        JSONArray lineArray = segObj.optJSONArray("lines");
                        if (lineArray != null) {
                            // Line texts are joined with no separator, so the lines "a" and "b"
                            // become "ab".
                            for (int lineArrayIndex = 0; lineArrayIndex < lineArray.length(); lineArrayIndex++) {
                                JSONObject lineObj = lineArray.getJSONObject(lineArrayIndex);
                                //line
                                sbFileContents.append(lineObj.getString("line"));
                            }
                        }
                    }
                }
            }
        }
        // getBytes encodes with the platform default charset.
        if (!sbFileContents.isEmpty()) {
            ret.setContent(sbFileContents.toString().getBytes());
            sbFileContents.setLength(0);
        }


        return Optional.of(ret);
    }

    /**
     * Builds one FileInfo per diff entry, in array order, with a link to the file anchor on the
     * commit page, e.g. prefix + "/commits/abc1#src/a.txt". Text entries get their ADDED lines.
     * Binary entries (no hunks and binary "true") get the bytes fetched from the raw URL instead.
     * Connection and server errors from the REST client propagate out, so a failure on one entry
     * leaves no list for the whole batch.
     */
    static List<FileInfo> processDiffsOnPrem(BitBucketRestOnPrem rest, String bitbucketUrlPrefix, String commitHash, JSONObject diffs, String urlPrefix)
            throws NoAtlassianConnectionException, FiveHundredException {
        List<FileInfo> fileDiffs = new ArrayList<>();
        // Shared by all entries, so it must be emptied after each file's content is taken;
        // otherwise the next file would inherit the previous file's lines.
        StringBuilder sbFileContents = new StringBuilder();
        //Array of diffs array
        JSONArray diffArray = diffs.getJSONArray("diffs");
        for (int diffArrayIndex = 0; diffArrayIndex < diffArray.length(); diffArrayIndex++) {
            FileInfo fileDiff = new FileInfo();
            JSONObject diffObj = diffArray.getJSONObject(diffArrayIndex);

            //destination.toString => file path
            JSONObject destOrSrcObj = (diffObj.optJSONObject("destination") == null)
                    ? diffObj.optJSONObject("source") : diffObj.optJSONObject("destination");
            String diffPath = destOrSrcObj.getString("toString");
            fileDiff.setPath(diffPath);
            fileDiff.setApiLink(bitbucketUrlPrefix + "/commits/" + commitHash + "#" + diffPath);

            //hunks array
            JSONArray hunksArray = diffObj.optJSONArray("hunks");
            // Without hunks, an entry is fetched only when it is flagged binary; any other entry
            // without hunks is still added, with its path and link but no content.
            if (hunksArray == null) {
                // optString gives an empty string for a missing key, so that case compares unequal
                // to "true".
                String isBinary = diffObj.optString("binary");
                if (isBinary != null && isBinary.equals("true")) {
                    //binary file content is downloaded via /raw
                    String apiToAccessFile = urlPrefix + "/raw/" + diffPath + "?at=" + commitHash;
                    fileDiff.setApiLink(apiToAccessFile);
                    Optional<byte[]> optFileContent = rest.getFileContentOfBinaryDocs(apiToAccessFile);
                    if (optFileContent.isPresent()) {
                        fileDiff.setContent(optFileContent.get());
                    } else {
                        fileDiff.setContent(null);
                    }
                    sbFileContents.setLength(0);
                }
            }
            else {
                for (int hunksArrayIndex = 0; hunksArrayIndex < hunksArray.length(); hunksArrayIndex++) {
                    JSONObject hunkObj = hunksArray.getJSONObject(hunksArrayIndex);
                    //segments array
                    JSONArray segmentsArray = hunkObj.optJSONArray("segments");
                    if (segmentsArray != null) {
                        for (int segmentsArrayIndex = 0; segmentsArrayIndex < segmentsArray.length(); segmentsArrayIndex++) {
                            JSONObject segObj = segmentsArray.getJSONObject(segmentsArrayIndex);
                            // only added segments are collected
                            if (segObj.getString("type").equals("ADDED")) {
                                //lines array
                                JSONArray lineArray = segObj.optJSONArray("lines");
                                if (lineArray != null) {
                                    for (int lineArrayIndex = 0; lineArrayIndex < lineArray.length(); lineArrayIndex++) {
                                        JSONObject lineObj = lineArray.getJSONObject(lineArrayIndex);
                                        //line
                                        sbFileContents.append(lineObj.getString("line"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Bytes fetched for a binary entry are kept, because the builder is empty for that
            // entry.
            if (!sbFileContents.isEmpty()) {
                fileDiff.setContent(sbFileContents.toString().getBytes());
                sbFileContents.setLength(0);
            }
            fileDiffs.add(fileDiff);
        }
        return fileDiffs;
    }

    /**
     * Splits a unified git diff into FileInfo records by tracking the file under construction. A
     * "diff" header closes the previous file, "+++" or "Binary files" lines give the path and
     * link, and the text after "@@" plus the "+" lines make up the content. A file whose new side
     * is /dev/null is flagged and is not added when the next header arrives; its FileInfo is
     * reused for that next file.
     */
    static List<FileInfo> processDiffsCloud(BitBucketRest rest, String urlPrefix, String commitHash, String allDiffFilesContents)
            throws NoAtlassianConnectionException, FiveHundredException {

        List<FileInfo> ret = new ArrayList<>();

        try (Scanner fileScanner = new Scanner(allDiffFilesContents)) {
            StringBuilder sbFileDiffContent = new StringBuilder();
            // The first header has no previous file to close, so it is skipped.
            boolean firstTimeEntry = true;
            FileInfo fileDiff = new FileInfo();
            boolean ignoreThisFileContent = false;
            while (fileScanner.hasNextLine()) {

                // Branch order matters: "+++ /dev/null" is tested before "+++", and both before
                // "+", so header lines are never taken as content, and the deletion marker is
                // never taken as a path.
                String line = fileScanner.nextLine();
                //diff --git a/test.py b/test.py
                if (line.startsWith("diff")) {
                    if (firstTimeEntry) {
                        firstTimeEntry = false;
                        continue;
                    }
                    //if not ignored, this is going to the next file. We've collected file content
                    //of current file. Add it to files list
                    if (!ignoreThisFileContent) {
                        if (!sbFileDiffContent.isEmpty()) {
                            fileDiff.setContent(sbFileDiffContent.toString().getBytes());
                        }
                        ret.add(fileDiff);
                        //new file diff
                        fileDiff = new FileInfo();
                        sbFileDiffContent.setLength(0);
                    }
                    //new file, reset flag to false
                    ignoreThisFileContent = false;
                } else if (line.startsWith("Binary files")) {
                //Binary files a/other/git-sample.docx and b/other/git-sample.docx differ
                    int i = line.indexOf("and b/");
                    // For "Binary files a/x.docx and b/x.docx differ", i + 5 points at the slash
                    // after "b", which leaves "/x.docx", so the link becomes urlPrefix + "/src/" +
                    // commitHash + "/x.docx".
                    String filePath = line.substring(i + 5).replace(" differ", "");
                    fileDiff.setPath(filePath);
                    String apiLink = urlPrefix + "/src/" + commitHash + fileDiff.getPath();
                    fileDiff.setApiLink(apiLink);
                    // Content that cannot be fetched is stored as null; the builder is then
                    // cleared so no text lines mix with the binary bytes.
                    Optional<byte[]> optFileContent = rest.getFileContentOfBinaryDocs(apiLink);
                    if (optFileContent.isPresent()) {
                        fileDiff.setContent(optFileContent.get());
                    } else {
                        fileDiff.setContent(null);
                    }
                    sbFileDiffContent.setLength(0);
                } else if (line.startsWith("index") || line.startsWith("---")) {
                    // Index and old-side header lines carry no new content. Lines starting with
                    // "-" or a space match no branch and are dropped as well.
                    continue;
                } else if (line.startsWith("+++ /dev/null")) {
                //file removed, no need to scan
                    ignoreThisFileContent = true;
                } else if (line.startsWith("+++")) {
                //+++ b/file_to_resolve.txt
                    fileDiff.setPath(line.replaceFirst("\\+\\+\\+ b", ""));
                    // replaceFirst drops "+++ b", so "+++ b/src/a.py" yields "/src/a.py" and the
                    // link ends in commitHash + "/src/a.py".
                    String apiLink = urlPrefix + "/src/" + commitHash + fileDiff.getPath();
                    fileDiff.setApiLink(apiLink);
                } else if (line.startsWith("@@")) {

                    if (!ignoreThisFileContent) {
                        //get second @@ + 2
                        //@@ -3,6 +3,9 @@ abc
                        if (line.indexOf("@@", 1) > 1) {
                            int lastAtSymb = line.indexOf("@@", 1) + 2;
                            if (line.length() > lastAtSymb) {
                                sbFileDiffContent.append(line.substring(lastAtSymb));
                            }
                        }
                    }

                }
                else if (line.startsWith("+")) {
                    if (!ignoreThisFileContent) {
                        // The regex removes a "+" followed by one space or "+", so "+    x = 1"
                        // becomes "x = 1" after trimming. Blank added lines are skipped, and kept
                        // lines are joined with no separator.
                        String tmpLine = line.replaceFirst("\\+[\\s+]", "");
                        if (tmpLine != null && tmpLine.trim().length() > 0) {
                            sbFileDiffContent.append(tmpLine.trim());
                        }
                    }
                }
            }//end while

            // After the loop, the file still being built is added, with its content set only if
            // some text was collected.
            if (!sbFileDiffContent.isEmpty()) {
                fileDiff.setContent(sbFileDiffContent.toString().getBytes());
            }
            ret.add(fileDiff);
        }//end try

        return ret;
    }

    /**
     * Passes one changed file from a JGit diff to the callback, either whole or reduced to the
     * text of its inserted and replaced lines. Deleted files are skipped. Failures while reading
     * the blob are logged, and the callback is then not invoked.
     */
    public static void processDiffEntry(String repoName, DiffEntry de, Repository repository,
                                        boolean searchOnlyDiffFileContent, IFileBlobCallback callback) {
        // A new path of /dev/null means the file no longer exists, so there is nothing to scan.
        if ("/dev/null".equals(de.getNewPath())) {
            return;
        }
        try {
            if ("/dev/null".equals(de.getNewPath()) || de.getChangeType().equals(DiffEntry.ChangeType.DELETE)) {
                return;
            }
            AbbreviatedObjectId objId = de.getId(DiffEntry.Side.NEW);
            // Opens the blob on the new side of the diff; its bytes are then read fully into
            // memory.
            ObjectLoader loader = repository.open(objId.toObjectId());
            InputStream in = loader.openStream();

            Path filePath = Paths.get(de.getNewPath());
            byte[] fileContentBytes = IOUtils.toByteArray(in);
            // A detection failure yields INVALID, which is not TEXT, so such files go whole to the
            // callback.
            MimeType mimeType = getMimeType(filePath, fileContentBytes);

            //only text files are reduced to their inserted/replaced lines; everything else is passed whole
            if (!canDiffMimetype(mimeType) || !searchOnlyDiffFileContent) {
                callback.callback(fileContentBytes, de.getNewPath(), mimeType);
                return;
            }

            // DisabledOutputStream discards the formatted output; only the edit list is used.
            DiffFormatter df = new DiffFormatter(DisabledOutputStream.INSTANCE);
            df.setRepository(repository);
            df.setDiffComparator(RawTextComparator.DEFAULT);

            StringBuilder sbSearchContent = new StringBuilder();
            try {
                for (Iterator<Edit> iter = df.toFileHeader(de).toEditList().iterator(); iter.hasNext(); ) {
                    Edit edit = iter.next();
                    if (edit.getType().equals(Edit.Type.INSERT) || edit.getType().equals(Edit.Type.REPLACE)) {
                        // The new-side range of each edit is passed on, and the text of all ranges
                        // is concatenated in edit order.
                        int[] numRange = new int[]{edit.getBeginB(), edit.getEndB()};
                        sbSearchContent.append(getFileContentBetweenLines(fileContentBytes, numRange[0], numRange[1]));
                    }
                }//end for
                // Replaces the whole file with the collected text. If the edit list cannot be
                // built, the exception is logged and the full file bytes are passed on instead.
                fileContentBytes = sbSearchContent.toString().getBytes();
            } catch (CorruptObjectException | MissingObjectException ex) {
                LOG.log(Level.INFO, ex.getMessage(), ex);
            }
            callback.callback(fileContentBytes, de.getNewPath(), mimeType);
        } catch (CorruptObjectException | MissingObjectException ex) {
            // Raised while opening or reading the blob; the file is skipped without a callback.
            LOG.log(Level.INFO, "Corrupt/MissingObject {0} , {1}  {2}", new Object[]{repoName, de.getNewPath(), ex.getMessage()});
        } catch (IOException ex) {
            LOG.log(Level.INFO, "IOError {0} , {1}  {2}", new Object[]{repoName, de.getNewPath(), ex.getMessage()});
        }

    }

    /**
     * Counts lines from 1 and returns lines start through end inclusive, joined with no separator;
     * a bound of 0 is read as 1. Example: start 2 and end 3 on "a\nb\nc\nd" return "bc". Reading
     * stops once the end line is passed.
     */
    private static String getFileContentBetweenLines(byte[] fileContentBytes, int startLineNumber, int endLineNumber) {

        StringBuilder fileContentBetweenLines = new StringBuilder();
        InputStream is = null;
        int lineNumber = 1;
        startLineNumber = (startLineNumber == 0) ? 1 : startLineNumber;
        endLineNumber = (endLineNumber == 0) ? 1 : endLineNumber;
        try {
            is = new ByteArrayInputStream(fileContentBytes);
            // InputStreamReader decodes with the platform default charset.
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = buffReader.readLine()) != null && lineNumber <= endLineNumber) {
                if (lineNumber >= startLineNumber && lineNumber <= endLineNumber) {
                    fileContentBetweenLines.append(line);
                }
                lineNumber++;
            }
        } catch (IOException ex) {
            LOG.log(Level.WARNING, ex.getMessage(), ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                LOG.log(Level.WARNING, ex.getMessage(), ex);
            }
        }
        return fileContentBetweenLines.toString();
    }

    /**
     * Detection uses the content plus only the file name, not its directory. IO errors are logged
     * and mapped to INVALID.
     */
    private static MimeType getMimeType(Path filePath, byte[] content) {
        MimeType type;
        try {
            type = detector.getType(content, filePath.getFileName().toString());
        } catch (FileSystemException ex) {
            LOG.log(Level.WARNING, "FileSystemException detecting type for {0} - {1}", new Object[]{filePath.toAbsolutePath(), ex.getMessage()});
            type = MimeType.INVALID;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "IOException detecting type for {0} - {1}", new Object[]{filePath.toAbsolutePath(), ex.getMessage()});
            type = MimeType.INVALID;
        }

        return type;
    }

    /**
     * Only TEXT qualifies for reduction to changed lines.
     */
    private static boolean canDiffMimetype(MimeType mimeType) {
        return mimeType.equals(MimeType.TEXT);
    }
}
