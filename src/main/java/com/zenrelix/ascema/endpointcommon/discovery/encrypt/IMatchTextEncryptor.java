package com.zenrelix.ascema.endpointcommon.discovery.encrypt;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

/**
 * Protects the matched text of a result before it leaves the device.
 */
public interface IMatchTextEncryptor {

    /**
     * Sets a digest of the matched text (the same for the same text and key, so that a confirm can
     * compare it with the digest of an earlier search) and replaces the text by its encrypted form.
     */
    void setDigestAndEncryptMatchingText(PatternMatchResult pm);
}
