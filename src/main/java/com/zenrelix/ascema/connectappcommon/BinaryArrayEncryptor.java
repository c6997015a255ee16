/*
 * Wraps a Jasypt AES-256 binary encryptor whose password is a base URL followed by the DD_BA_PW
 * system property, or by a built-in default when that property is unset.
 */
package com.zenrelix.ascema.connectappcommon;

import org.jasypt.util.binary.AES256BinaryEncryptor;

public class BinaryArrayEncryptor {

    private final AES256BinaryEncryptor binaryEncryptor;
    
    public BinaryArrayEncryptor(String baseUrl) {
        this.binaryEncryptor = new AES256BinaryEncryptor();

        String pw = System.getProperty("DD_BA_PW");
        if(null == pw)
            pw = "<binary-encryptor-password>";
        
        // Because the base URL is part of the password, bytes encrypted here decrypt only with an
        // encryptor built for the same URL and password.
        binaryEncryptor.setPassword(baseUrl + pw);
    }    
    
    public final byte[] enc(byte[] in) {
        return binaryEncryptor.encrypt(in);
    }
    
    // if the text isn't in the correct format, just return it
    public final byte[] dec(byte[] in) {        
        try {
            return binaryEncryptor.decrypt(in);
        } catch(Throwable t) {
            return in;
        }
    }
}
