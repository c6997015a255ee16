package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based AES file cipher. The key is derived from the password with PBKDF2; every
 * encrypted file starts with the random IV it was encrypted with, followed by the cipher text.
 */
public class FileEncryptor {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * The salt is fixed, so the same password always yields the same key. Any instance built from
     * that password decrypts files written by another.
     */
    private static final byte[] SALT = "quarantined file".getBytes(StandardCharsets.UTF_8);
    /**
     * Changing the salt, iterations or key size makes existing encrypted files undecryptable.
     */
    private static final int ITERATIONS = 65536;
    private static final int KEY_BITS = 256;
    /**
     * The AES block size. The CBC IV written by encryptFile is exactly this long.
     */
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public FileEncryptor(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), SALT, ITERATIONS, KEY_BITS);
        key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    /**
     * Writes the IV and the encrypted content of source to target.
     */
    public void encryptFile(Path source, Path target) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // No IV is passed, so the cipher picks a random one, read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        try (InputStream in = Files.newInputStream(source);
                OutputStream out = Files.newOutputStream(target)) {
            // The IV goes in clear before the cipher text; decryptFile reads exactly IV_LENGTH
            // bytes back.
            out.write(cipher.getIV());
            // Closing cout writes the final padded block, so it must close before the file stream
            // does.
            try (CipherOutputStream cout = new CipherOutputStream(out, cipher)) {
                in.transferTo(cout);
            }
        }
    }

    /**
     * Reads the IV from the start of source and writes the decrypted rest to target.
     */
    public void decryptFile(Path source, Path target) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IOException {
        try (InputStream in = Files.newInputStream(source)) {
            // A file shorter than 16 bytes gives a short IV, and cipher.init then rejects it.
            byte[] iv = in.readNBytes(IV_LENGTH);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            try (CipherInputStream cin = new CipherInputStream(in, cipher);
                    OutputStream out = Files.newOutputStream(target)) {
                cin.transferTo(out);
            }
        }
    }
}
