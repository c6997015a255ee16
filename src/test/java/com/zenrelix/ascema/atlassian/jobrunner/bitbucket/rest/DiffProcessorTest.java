/*
 * Tests both diff readers. The cloud reader splits a unified git diff into one entry per kept
 * file. The server reader takes a JSON diff and keeps what it needs for confirmation.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.FileInfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DiffProcessorTest {

    @Test
    void cloudDiffGivesTheAddedLinesOfEachKeptFile() throws Exception {
        String diff = """
            diff --git a/app.py b/app.py
            index 1..2 100644
            --- a/app.py
            +++ b/app.py
            @@ -1,2 +1,3 @@ def main():
             keep
            +card = "4111"
            -old
            diff --git a/gone.txt b/gone.txt
            --- a/gone.txt
            +++ /dev/null
            @@ -1 +0,0 @@
            -bye
            diff --git a/notes.txt b/notes.txt
            --- a/notes.txt
            +++ b/notes.txt
            @@ -0,0 +1 @@
            +hello
            """;
        // Of the three files, the deleted one, whose new side is /dev/null, is dropped, leaving
        // two. Each kept path gets a leading slash, and its API link is the repository URL plus
        // /src/, the commit abc and the file path.
        List<FileInfo> files = DiffProcessor.processDiffsCloud(null, "http://127.0.0.1/2.0/repositories/ws/r", "abc", diff);

        assertEquals(2, files.size());
        assertEquals("/app.py", files.get(0).getPath());
        assertEquals("http://127.0.0.1/2.0/repositories/ws/r/src/abc/app.py", files.get(0).getApiLink());
        String text = new String(files.get(0).getContent());
        // Content starts with the text after the hunk header's closing @@ and keeps the added line
        // without its plus sign. The removed line is left out.
        assertTrue(text.startsWith(" def main():") && text.endsWith("card = \"4111\"") && !text.contains("old"), text);
        assertEquals("/notes.txt", files.get(1).getPath());
        // A file with only added lines keeps them, so its content ends with its single added line.
        assertTrue(new String(files.get(1).getContent()).endsWith("hello"));
    }

    @Test
    void serverDiffForConfirmKeepsOnlyAddedSegments() {
        JSONObject diff = new JSONObject("""
            {"diffs":[{"source":{"toString":"a.txt"},"destination":{"toString":"b.txt"},
              "hunks":[{"segments":[{"type":"CONTEXT","lines":[{"line":"same"}]},
                                    {"type":"REMOVED","lines":[{"line":"old"}]},
                                    {"type":"ADDED","lines":[{"line":"new1"},{"line":"new2"}]}]}]}]}""");
        FileInfo fi = DiffProcessor.processSingleDiffOnPremForConfirm(diff).get();

        // The destination path is used, not the source.
        assertEquals("b.txt", fi.getPath());
        // Only the ADDED segment's lines are kept, joined with no separator; the CONTEXT and
        // REMOVED lines are left out.
        assertEquals("new1new2", new String(fi.getContent()));
        // The result built for confirmation carries no API link.
        assertNull(fi.getApiLink());
    }
}
