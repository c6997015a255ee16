package com.zenrelix.ascema.endpointcommon.jms;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Key and trust managers of the agent's SSL connection to the message broker, loaded from PKCS12
 * files that are given to the agent (nothing is built in). System properties:
 * <ul>
 * <li>{@code ascema.jms.keyStore}, {@code ascema.jms.keyStorePassword}: the agent's own key and
 * certificate (client authentication); without a key store no client certificate is sent.</li>
 * <li>{@code ascema.jms.trustStore}, {@code ascema.jms.trustStorePassword}: the certificates of
 * the brokers the agent trusts; required.</li>
 * </ul>
 * The JVM-wide javax.net.ssl.* stores are left alone, so HTTPS calls keep the default trust.
 */
public final class JMSCerts {

    public static final String KEY_STORE = "ascema.jms.keyStore";
    public static final String KEY_STORE_PASSWORD = "ascema.jms.keyStorePassword";
    public static final String TRUST_STORE = "ascema.jms.trustStore";
    public static final String TRUST_STORE_PASSWORD = "ascema.jms.trustStorePassword";

    private JMSCerts() {
    }

    public static KeyManager[] getClientKeyManager() throws IOException, GeneralSecurityException {
        String file = System.getProperty(KEY_STORE);
        if (file == null || file.isBlank()) {
            // Returns null, not an empty array, when the property is missing or blank.
            return null;
        }
        char[] pw = password(KEY_STORE_PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store password also unlocks the keys, so every key in the file must use the same
        // password.
        kmf.init(load(file, pw), pw);
        return kmf.getKeyManagers();
    }

    public static TrustManager[] getClientTrustManager() throws IOException, GeneralSecurityException {
        String file = System.getProperty(TRUST_STORE);
        if (file == null || file.isBlank()) {
            // Fails at once: unlike the key store, the trust store has no fallback.
            throw new IllegalStateException("No broker trust store: set the system property " + TRUST_STORE);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(load(file, password(TRUST_STORE_PASSWORD)));
        return tmf.getTrustManagers();
    }

    private static char[] password(String property) {
        String pw = System.getProperty(property);
        return pw == null ? null : pw.toCharArray();
    }

    private static KeyStore load(String file, char[] pw) throws IOException, GeneralSecurityException {
        // Always PKCS12, whatever the file's extension or the JVM's default key store type.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Path.of resolves a relative name against the working directory. The stream is closed
        // even when load fails.
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            ks.load(in, pw);
        }
        return ks;
    }
}
