/*
 * Decides a ConfirmResultType for one file by running a recursive parser over its content and
 * folding each parser event into one shared verdict. Byte-array input is wrapped in a stream and
 * handed to the stream overload, and empty input is settled without parsing. Each parsed result
 * goes to the caller's IConfirmCallback, while unprocessable and password-protected files are
 * judged here, the latter against the patterns carried by the ConfirmCommand.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.BuiltInPatternNames;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseConfirmer {

    protected static ConfirmResultType runConfirm(String filePath, byte[] content,
            IConfirmCallback callback, ConfirmCommand command) {
        // A null or empty array never reaches the parser, so the callback is not called for it.
        if (content != null && content.length != 0) {
            try (InputStream stream = new ByteArrayInputStream(content)) {
                return BaseConfirmer.runConfirm(filePath, stream, callback, command);
            } catch (IOException ex) {
                Logger.getLogger(BaseConfirmer.class.getName()).log(Level.SEVERE,
                        null, ex);
                return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
            }
        } else {
            // zero length files always OK
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }
    }

    protected static ConfirmResultType runConfirm(String filePath, InputStream content,
            IConfirmCallback callback, ConfirmCommand command) {
        ParserRecursive parser = ParserFactory.buildRecurisveParser();
        // Holds an ordinal so the anonymous callback can overwrite the verdict; callbacks only
        // ever set it, and the last one to fire decides the result, except that a passing
        // verdict never replaces a failing one.
        final AtomicInteger ret = new AtomicInteger(ConfirmResultType.ALL_OK.ordinal());
        parser.parse(filePath, content, new IParserCallback() {
            @Override
            public void callback(ParseResult res) {
                // Called for each result the parser reports, so content yielding several results
                // is confirmed result by result.
                boolean OK = callback.confirm(filePath, res);
                if (!OK) {
                    // If false, false wins the day
                    ret.set(ConfirmResultType.SOME_FAILED.ordinal());
                }
            }

            @Override
            public void onUnProcessable(UnprocessableFileException ex) {
                // A zero-byte entry only sets the unchanged-OK verdict when no failure is recorded
                // yet; any other unprocessable reason overwrites the verdict even after earlier
                // passes.
                if (ex.getReasonType().equals(UnprocessableReason.ZERO_BYTE)) {
                    setUnlessFailed(ret, ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED);
                } else {
                    // assume it does not match query
                    ret.set(ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED.ordinal());
                }
            }

            @Override
            public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                // check if encrypted pattern was searched for
                boolean haveEncryptedFilePattern = false;
                // A result named after the built-in encrypted-file pattern means the search wanted
                // protected files, so being unable to open one counts as a failure.
                for (IPatternMatchResult res : command.getResults()) {
                    if (res.getName().equals(BuiltInPatternNames.ENCRYPTED_FILE.toString())) {
                        haveEncryptedFilePattern = true;
                    }
                }
                if (haveEncryptedFilePattern) {
                    ret.set(ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED.ordinal());
                } else {
                    // we're not interested in password protected files if
                    //  we aren't searching for them
                    setUnlessFailed(ret, ConfirmResultType.ALL_OK);
                }

            }

        });

        // Stays ALL_OK when the parser fires no event at all.
        return ConfirmResultType.values()[ret.get()];
    }

    /**
     * With SOME_FAILED stored, a later ALL_OK is dropped; with ALL_OK stored,
     * ALL_OK_RESULTS_NOT_CHANGED replaces it.
     */
    private static void setUnlessFailed(AtomicInteger ret, ConfirmResultType type) {
        int cur = ret.get();
        if (cur != ConfirmResultType.SOME_FAILED.ordinal()
                && cur != ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED.ordinal()) {
            ret.set(type.ordinal());
        }
    }
}
