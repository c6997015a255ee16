package com.zenrelix.ascema.endpointcommon.discovery.encrypt;

import org.jasypt.util.text.AES256TextEncryptor;

/**
 * Encrypts the credential JSON that the agent and the server exchange (cloud and database
 * credentials). The password is shared with the server and given to the agent, never written
 * here: system property DD_GS_PW, else the environment variable of the same name.
 */
public class GeneralStringEncryption {

    public static final String PASSWORD_PROPERTY = "DD_GS_PW";

    private GeneralStringEncryption() {
    }

    private static AES256TextEncryptor encryptor() {
        // The system property wins over the environment variable.
        String pw = System.getProperty(PASSWORD_PROPERTY, System.getenv(PASSWORD_PROPERTY));
        // The missing password is found on each call, not when the class loads.
        if (pw == null || pw.isEmpty()) {
            throw new IllegalStateException("No credential encryption password: set " + PASSWORD_PROPERTY);
        }
        AES256TextEncryptor enc = new AES256TextEncryptor();
        enc.setPassword(pw);
        return enc;
    }

    public static String enc(String in) {
        return encryptor().encrypt(in);
    }

    // if the text isn't in the encrypted format, just return it
    public static String dec(String in) {
        // The encryptor is built before the try, so a missing password throws here too and is not
        // treated as plain text.
        AES256TextEncryptor enc = encryptor();
        try {
            return enc.decrypt(in);
        } catch (RuntimeException ex) {
            return in;
        }
    }
}
