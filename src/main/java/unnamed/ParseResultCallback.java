/*
 * Receives parser results for one file and records them. Each parsed part adds its text length to
 * a shared character counter. When the file info yields a sub-part, that sub-part is appended to
 * the caller's list. Unprocessable and password-protected files are reported to the errors
 * callback. In the password case, the exception first goes to CacheBase together with the same
 * file info and list.
 */
package unnamed;

import com.zenrelix.ascema.agent.cache.FileInfo;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.zenrelix.ascema.persist.CacheBase;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

final class ParseResultCallback implements IParserCallback {

    /**
     * The counter is shared with the caller and updated atomically, so totals added by several
     * callbacks are not lost.
     */
    private AtomicInteger charCount;
    private String fileName;
    private FileInfo fileInfo;
    private List subParts;
    private IIterationErrorsCallback errorsCallback;
    ParseResultCallback(AtomicInteger charCount, String fileName, FileInfo fileInfo, List subParts, IIterationErrorsCallback errorsCallback) {
        this.charCount = charCount;
        this.fileName = fileName;
        this.fileInfo = fileInfo;
        this.subParts = subParts;
        this.errorsCallback = errorsCallback;
    }

    @Override
    public final void callback(ParseResult result) {
        this.charCount.addAndGet(result.getText().length());
        // Every result's metadata is given the file name passed in at construction.
        result.getMetadata().setName(fileName);
        Optional subPart;
        // createSubPart returns an Optional; when it is empty, this result adds nothing to
        // subParts.
        if ((subPart = fileInfo.createSubPart(result)).isPresent()) {
            FileInfoSubPart part = (FileInfoSubPart) subPart.get();
            subParts.add(part);
        }
    }

    @Override
    public final void onUnProcessable(UnprocessableFileException exception) {
        errorsCallback.onUnprocessable(exception, "");
    }

    @Override
    public final void onPasswordProtected(PasswordProtectedWithMetadataException exception) {
        // This call runs before the error report so that its returned value can be forwarded along
        // with the exception message.
        String md5 = CacheBase.dealWithPasswordProtected(exception, fileInfo, subParts, "");
        errorsCallback.onPasswordProtected(md5, "", exception.getMessage());
    }

}
