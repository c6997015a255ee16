package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;

/**
 * Delegate to send errors back after iterating a file e.g. password protected,
 * unprocessable.
 */
public interface IIterationErrorsCallback {

    /**
     * The file was password protected and could not be read.
     *
     * @param filepath
     * @param link
     * @param reason
     */
    public void onPasswordProtected(String filepath, String link, String reason);

    /**
     * The file was unprocessable for some reason i.e. DRM encrypted.
     *
     * @param ex
     * @param link
     */
    public void onUnprocessable(UnprocessableFileException ex, String link);

    /**
     * We did not have a connection to cloud - so abandon this job.
     *
     * @param reason
     */
    public void onNoCloudConnection(String reason);

    /**
     * Inform about a server error
     *
     * @param path
     * @param reason
     * @param area
     */
    public void onServerFiveHundred(String path, String reason, NamedArea area);
}
