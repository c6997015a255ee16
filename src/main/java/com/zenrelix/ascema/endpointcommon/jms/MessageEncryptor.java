/*
 * Provides RSA key handling, SHA256withRSA signing and a hybrid encryption scheme for message
 * text, along with some property name constants. Encryption creates a fresh AES key for each
 * message, encrypts the text with it, encrypts that key with the recipient's RSA public key, and
 * joins the two Base64 parts with a single space. Decryption splits on that space and reverses the
 * steps using the private key. Keys travel as Base64 text through KeytoString and the two stringTo
 * methods. Instances only generate RSA key pairs; every other method is static.
 */
package com.zenrelix.ascema.endpointcommon.jms;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MessageEncryptor {

    private static final Logger LOG = Logger.getLogger(MessageEncryptor.class.getName());
    public static final String AUTHORIZATION_PROPERTY = "ascema-token";
    public static final String DEVICE_ID = "ascema-did";
    public static final String DEVICE_HOST = "ascema-host";
    public static final String TEXT_MESSAGE_TYPE = "ascema-tmt";
    /**
     * RSA modulus size in bits used by each instance's key pair generator.
     */
    private static int KEY_LEN = 2048;
    private KeyPairGenerator keyGen;

    /**
     * One AES key generator shared by all calls and created once in the static block; it remains
     * null if AES is unavailable.
     */
    private static KeyGenerator generator;

    static {
        try {
            generator = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(MessageEncryptor.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public MessageEncryptor() {
        try {
            keyGen = KeyPairGenerator.getInstance("RSA");
            // Errors here are only logged, so keyGen may be null when RSA is missing, or may keep
            // the provider's default settings when the SHA1PRNG source from SUN is missing.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
            keyGen.initialize(KEY_LEN, random);
        } catch (NoSuchAlgorithmException | NoSuchProviderException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    public KeyPair createKeys() {
        return keyGen.generateKeyPair();
    }

    /**
     * Produces Base64 of the key's standard encoding, which is X.509 for public keys and PKCS#8
     * for RSA private keys, the same forms the stringTo methods parse.
     */
    public static String KeytoString(Key k) {
        byte[] bytes = k.getEncoded();

        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Base64 decoding runs outside the try, so malformed Base64 throws IllegalArgumentException;
     * only an invalid key encoding gives Optional.empty().
     */
    public static Optional<PublicKey> stringToPublicKey(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
        try {
            KeyFactory keyFact = KeyFactory.getInstance("RSA");
            PublicKey ret = keyFact.generatePublic(keySpec);
            return Optional.of(ret);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }

    public static Optional<PrivateKey> stringToPrivateKey(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(bytes);
        try {
            KeyFactory keyFact = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = keyFact.generatePrivate(privateKeySpec);
            return Optional.of(privateKey);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }

    /**
     * Returns the Base64-encoded signature, or an empty string if signing fails.
     */
    public static String sign(PrivateKey key, byte[] data) {
        try {
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initSign(key);
            sig.update(data);
            byte[] realSig = sig.sign();
            return Base64.getEncoder().encodeToString(realSig);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
            LOG.log(Level.SEVERE, "Failed to sign", ex);
        }
        return "";
    }

    /**
     * Returns false for a null key, a mismatched signature or a signature failure; malformed
     * Base64 in signature throws IllegalArgumentException, which is not caught.
     */
    public static boolean verify(PublicKey key, byte[] data, String signature) {
        try {
            if (key == null) {
                LOG.warning("null key");
                return false;
            }
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(key);
            sig.update(data);
            byte[] bytes = Base64.getDecoder().decode(signature);

            return sig.verify(bytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException ex) {
            LOG.log(Level.SEVERE, "failed to verify", ex);
        }

        return false;
    }

    /**
     * Expects exactly two space-separated parts, the encrypted key and then the ciphertext, as
     * produced by encrypt; any other part count, a wrong key or corrupted data ends in
     * KeyException.
     */
    public static String decrypt(String cipherText, PrivateKey privateKey) throws KeyException {
        try {
            String[] parts = split(cipherText);
            if (parts.length == 2) {
                return decryptWithSymetric(parts, privateKey);
            }
            Logger.getLogger(MessageEncryptor.class.getName()).log(Level.SEVERE, "Failed to split text");
            throw new KeyException();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
            LOG.log(Level.SEVERE, "failed to decrypt", ex);
        }
        throw new KeyException();
    }

    public static String encrypt(String plainText, PublicKey publicKey) throws KeyException {
        try {
            return encryptWithSymetric(plainText, publicKey);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
            LOG.log(Level.SEVERE, "failed to encrypt", ex);
        }
        throw new KeyException();
    }

    private static String encryptWithSymetric(String plainText, PublicKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // A new AES key is made on each call, so identical texts encrypt to different outputs.
        SecretKey secKey = generator.generateKey();

        // "AES" without a mode leaves mode and padding to the provider defaults;
        // decryptWithSymetric uses the same string, so both ends must have matching defaults.
        Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.ENCRYPT_MODE, secKey);
        byte[] byteCipherText = aesCipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        String base64CypherText = Base64.getEncoder().encodeToString(byteCipherText);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Only the raw AES key bytes are RSA-encrypted; with a 2048-bit key, PKCS1 padding allows
        // up to 256 - 11 = 245 bytes, well above any AES key length.
        byte[] encryptedKey = cipher.doFinal(secKey.getEncoded());
        String secretKeyStr = Base64.getEncoder().encodeToString(encryptedKey);

        return join(secretKeyStr, base64CypherText);
    }

    private static String decryptWithSymetric(String[] keyAndCipherText, PrivateKey privateKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        byte[] encryptedKey = Base64.getDecoder().decode(keyAndCipherText[0]);
        byte[] decryptedKey = cipher.doFinal(encryptedKey);

        // Rebuilds the AES key from the decrypted raw bytes; their length of 16, 24 or 32 bytes
        // sets the AES key size.
        SecretKey originalKey = new SecretKeySpec(decryptedKey, 0, decryptedKey.length, "AES");

        // decrypt the message
        Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.DECRYPT_MODE, originalKey);
        byte[] byteCipherText = Base64.getDecoder().decode(keyAndCipherText[1]);
        byte[] bytePlainText = aesCipher.doFinal(byteCipherText);
        return new String(bytePlainText, StandardCharsets.UTF_8);
    }

    /**
     * A single space works as the separator because the Base64 alphabet contains no spaces, so
     * split in decrypt always recovers the two parts.
     */
    private static String join(String a, String b) {
        return a + " " + b;
    }

    private static String[] split(String a) {
        return a.split(" ");
    }

}
