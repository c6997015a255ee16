/*
 * Relays parser events for one file to its ConfirmFileJobRunner, turning each parse result into a
 * match check and recording any failure in a flag shared with that runner.
 */
package unnamed;

import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.UnprocessableReason;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

final class FileParserCallback implements IParserCallback {
    private Path filePath;
    /**
     * Only ever set to false here, so one failed check keeps it false for the rest of the parse.
     */
    private AtomicBoolean allOk;
    private ConfirmFileJobRunner runner;

    FileParserCallback(final ConfirmFileJobRunner runner, final Path filePath, final AtomicBoolean allOk){
        this.runner = runner;
        this.filePath = filePath;
        this.allOk = allOk;
    }

    @Override
    public final void callback(ParseResult result) {

        // Only the file name, not the full path, is passed, together with the flag's current
        // value.
        boolean okOrNotFound = runner.checkParsed(filePath.getFileName().toString(), result, allOk.get());
        if ( ! okOrNotFound ) {
            allOk.set(false);
        }
    }
    @Override
    public final void onUnProcessable(UnprocessableFileException unProcessable){
        // A zero-byte file is treated as fully redacted and reported OK; any other unprocessable
        // reason reports failure at once.
        if ( unProcessable.getReasonType().equals(UnprocessableReason.ZERO_BYTE)){
            runner.setAllRedactedAndReturnOK();
        }else {
            runner.notOK();
        }
    }
    @Override
    public final void onPasswordProtected(PasswordProtectedWithMetadataException pwProtectedWithMeta){
        //just a normal result
        final ParseResult result = new ParseResult(pwProtectedWithMeta.getMetadata());
        boolean okOrNotFound = runner.checkParsed(filePath.getFileName().toString(), result, allOk.get());
        if ( ! okOrNotFound ) {
            allOk.set(false);
        }
    }

}
