/*
 * STAND-IN helper: makes the certificates of the stand-in broker and of the agent on first start
 * (JDK keytool), in the stand-in's work folder, which git ignores. The password is random, made
 * per machine and kept beside the stores in storepass.txt.
 *   broker.p12 / broker-trust.p12: the broker's key, and the agent certificate it trusts
 *   agent.p12 / agent-trust.p12:   the agent's key (client auth), and the broker certificate it trusts
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

public final class Certificates {

    private Certificates() {
    }

    /** Makes the stores if they are not there yet; returns their password. */
    public static String ensure(Path dir) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        Path passFile = dir.resolve("storepass.txt");
        if (Files.exists(dir.resolve("agent-trust.p12")) && Files.exists(passFile)) {
            return Files.readString(passFile).trim();
        }
        byte[] r = new byte[12];
        new SecureRandom().nextBytes(r);
        String pass = HexFormat.of().formatHex(r);
        for (String f : new String[]{"broker.p12", "agent.p12", "broker.crt", "agent.crt", "agent-trust.p12", "broker-trust.p12"}) {
            Files.deleteIfExists(dir.resolve(f));
        }
        keytool(dir, pass, "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", "broker.p12");
        keytool(dir, pass, "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", "CN=ascema-agent", "-storetype", "PKCS12", "-keystore", "agent.p12");
        keytool(dir, pass, "-exportcert", "-rfc", "-alias", "broker", "-keystore", "broker.p12", "-file", "broker.crt");
        keytool(dir, pass, "-exportcert", "-rfc", "-alias", "agent", "-keystore", "agent.p12", "-file", "agent.crt");
        keytool(dir, pass, "-importcert", "-noprompt", "-alias", "broker", "-file", "broker.crt", "-storetype", "PKCS12", "-keystore", "agent-trust.p12");
        keytool(dir, pass, "-importcert", "-noprompt", "-alias", "agent", "-file", "agent.crt", "-storetype", "PKCS12", "-keystore", "broker-trust.p12");
        Files.writeString(passFile, pass);
        return pass;
    }

    private static void keytool(Path dir, String pass, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        cmd.add("-storepass");
        cmd.add(pass);
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }
}
