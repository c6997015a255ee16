/*
 * Checks that the match digest is stable for one device key and differs across keys, so a
 * confirming pass can recognise a match found earlier. The same match is processed by encryptors
 * for the same device and for another device, and the digests are compared.
 */
package com.zenrelix.ascema.endpointcommon.discovery.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import org.junit.jupiter.api.Test;

class MatchingTextEncryptorTest {

    private static PatternMatchResult match() {
        return new PatternMatchResult("CREDIT_CARD", "Credit card", 0, "4111111111111111", 3);
    }

    @Test
    void confirmDigestEqualsSearchDigestOnlyForTheSameKey() {
        PatternMatchResult searched = match();
        // setDigestAndEncryptMatchingText changes the match in place and sets its digest.
        new MatchingTextEncryptor("dev-1").setDigestAndEncryptMatchingText(searched);

        PatternMatchResult confirmed = match();
        MatchingTextEncryptor enc = new MatchingTextEncryptor("dev-1");
        enc.setDigestAndEncryptMatchingText(confirmed);
        enc.setDigestAndEncryptMatchingText(confirmed); // the confirm compares each fresh match more than once
        // Equal digests across separate encryptor instances, with one of them called twice, show
        // that the digest depends only on the text and the device key.
        assertEquals(searched.getMatchingTextDigest(), confirmed.getMatchingTextDigest());

        PatternMatchResult otherDevice = match();
        new MatchingTextEncryptor("dev-2").setDigestAndEncryptMatchingText(otherDevice);
        // Another device ID gives another digest for the same text.
        assertNotEquals(searched.getMatchingTextDigest(), otherDevice.getMatchingTextDigest());
    }
}
