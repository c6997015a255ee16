package com.zenrelix.ascema.endpointcommon.discovery.encrypt;

import com.zenrelix.ascema.domainmodelpublic.HashDigest;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jasypt.util.text.AES256TextEncryptor;

/**
 * Digests and encrypts matched text with a key given by the job (the device id, or the override
 * a confirm job is given): the digest is an HMAC-SHA256 of the text, the text is AES-256
 * encrypted with the same key.
 */
public class MatchingTextEncryptor implements IMatchTextEncryptor {

    private final SecretKeySpec macKey;
    private final AES256TextEncryptor textEncryptor;

    public MatchingTextEncryptor(String key) {
        // The same key string is both the HMAC key and the AES password.
        this.macKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        this.textEncryptor = new AES256TextEncryptor();
        this.textEncryptor.setPassword(key);
    }

    /**
     * A match that already holds a digest has been done before and is left as it is.
     */
    @Override
    public void setDigestAndEncryptMatchingText(PatternMatchResult pm) {
        // This check means a second call neither digests the ciphertext nor encrypts it again.
        if (pm.hasMatchingTextDigest()) {
            return;
        }
        // The digest must be taken before the text is replaced; the ciphertext differs on every
        // call because of its random salt, so its digest could never match.
        pm.setMatchingTextDigest(new HashDigest(digest(pm.getMatchingText())));
        pm.setMatchingText(textEncryptor.encrypt(pm.getMatchingText()));
    }

    private String digest(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(macKey);
            // A 32-byte HMAC gives 64 lower-case hex characters.
            return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException ex) {
            // Every Java platform must provide HmacSHA256, so this is not expected.
            throw new IllegalStateException(ex);
        }
    }
}
