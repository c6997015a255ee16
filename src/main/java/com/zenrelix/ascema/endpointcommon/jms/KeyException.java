/*
 * Checked exception with no message, thrown by MessageEncryptor when encryption or decryption
 * fails.
 */
package com.zenrelix.ascema.endpointcommon.jms;

public class KeyException extends Exception {

    private static final long serialVersionUID = 42L;
}
