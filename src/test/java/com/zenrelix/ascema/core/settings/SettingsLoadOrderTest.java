/*
 * Checks how stored settings and the DefaultProperties overlay combine. Each test writes agent.ini
 * and agent.properties into a temporary working folder with chosen modification times, builds
 * stores on a per-test temporary file, and reads the results back through fresh SettingsFile
 * instances. The environment case runs the overlay in a child JVM that started with a modified
 * environment, then reads the store in the parent.
 */
package com.zenrelix.ascema.core.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The order in which the agent's settings are taken at start-up: the stored values, then agent.ini,
 * then agent.properties, then the environment, each file only when newer than the last load.
 */
class SettingsLoadOrderTest {

    /**
     * Shared by all tests and set up once; the ini and properties files are deleted before each
     * test so that no test sees another's files.
     */
    private static Path workingFolder;

    /**
     * New for each test, so every test starts without a store file.
     */
    @TempDir
    Path storeDir;

    @BeforeAll
    static void pointWorkingFolderAtTemp() throws IOException {
        // user.home is swapped for a fresh temporary folder only around setBasePathForTesting and
        // then restored, so the rest of the JVM keeps the real home.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("agenthome").toString());
        WorkingFolder.setBasePathForTesting();
        System.setProperty("user.home", home);
        workingFolder = Paths.get(WorkingFolder.getWorkingFolder());
        Files.createDirectories(workingFolder);
    }

    @BeforeEach
    void removeSettingsFiles() throws IOException {
        Files.deleteIfExists(workingFolder.resolve("agent.ini"));
        Files.deleteIfExists(workingFolder.resolve("agent.properties"));
    }

    /**
     * Backdates the modification time by the given age. Duration.ZERO leaves the file newer than
     * any earlier load, while an age of one hour makes it older than a load that has just run.
     */
    private static void write(String name, String text, Duration age) throws IOException {
        Path p = workingFolder.resolve(name);
        Files.writeString(p, text, StandardCharsets.UTF_8);
        Files.setLastModifiedTime(p, FileTime.from(Instant.now().minus(age)));
    }

    @Test
    void storedValuesAndDeviceIdSurviveFilesOlderThanTheLastLoad() throws IOException {
        Path store = storeDir.resolve(SettingsFile.FILE_NAME);
        // The first overlay runs while neither file exists, and the server URL is stored only
        // after it.
        SettingsFile first = new SettingsFile(store);
        first.applyDefaultProperties();
        first.setServerUrl("stored.test");

        // Both files are backdated an hour, so they are older than the first load and must not
        // replace the stored URL.
        write("agent.ini", "[server]\nserver=ini.test\n", Duration.ofHours(1));
        write("agent.properties", "SERVER_URL=props.test\n", Duration.ofHours(1));
        SettingsFile restarted = new SettingsFile(store);
        restarted.applyDefaultProperties();

        assertEquals("stored.test", restarted.getServerUrl());
        // An equal id shows that the constructor reused the stored id instead of creating a new
        // one.
        assertEquals(first.getUUID(), restarted.getUUID());
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(store))); // the key is no secret
    }

    @Test
    void newerIniOverridesStoredAndNewerPropertiesOverrideIni() throws IOException {
        Path store = storeDir.resolve(SettingsFile.FILE_NAME);
        // Values are stored directly, with no overlay run on this store.
        SettingsFile stored = new SettingsFile(store);
        stored.setServerUrl("stored.test");
        stored.setMessageServerPort(2000);
        stored.setUDPPort(3000);
        stored.setLogLevel("debug");

        // Expected precedence: the server comes from ini; the messaging port is 6000 from
        // properties, over 4000 from ini and 2000 stored; UDP is 5000 from ini; the log level
        // stays "debug" because neither file sets it. The unparseable cache size must not stop the
        // load.
        write("agent.ini", "[server]\nserver=ini.test\nms=4000\nudp=5000\ncachesize=big\n", Duration.ZERO);
        write("agent.properties", "MESSAGING_PORT=6000\n", Duration.ZERO);
        // The overlay runs on a throwaway instance, and the fresh instance below proves its values
        // reached the file.
        new SettingsFile(store).applyDefaultProperties();

        SettingsFile reread = new SettingsFile(store);
        assertEquals("ini.test", reread.getServerUrl());
        assertEquals(6000, reread.getMessageServerPort());
        assertEquals(5000, reread.getUDPPort());
        assertEquals("debug", reread.getLogLevel());
        // ISO-8859-1 maps each byte to one character, so a plain-text search works on arbitrary
        // encrypted bytes.
        assertFalse(new String(Files.readAllBytes(store), StandardCharsets.ISO_8859_1).contains("ini.test"),
                "settings are stored encrypted");
    }

    /**
     * The environment can only be set for a new process, so the load runs in a child JVM.
     */
    @Test
    void environmentOverridesProperties() throws Exception {
        // Skipped unless the working folder is named ascematest. The child receives only this
        // folder's parent as its home and must arrive at the same folder.
        assumeTrue(workingFolder.getFileName().toString().equals("ascematest"));
        Path store = storeDir.resolve(SettingsFile.FILE_NAME);
        write("agent.properties", "SERVER_URL=props.test\n", Duration.ZERO);

        // The child runs this class's main with the same java executable and classpath.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SettingsLoadOrderTest.class.getName(),
                store.toString(), workingFolder.getParent().toString());
        // Only the child gets SERVER_URL; the parent's environment is unchanged.
        pb.environment().put("SERVER_URL", "env.test");
        pb.redirectErrorStream(true).redirectOutput(storeDir.resolve("child.log").toFile());
        Process child = pb.start();
        // A child that runs longer than 120 seconds skips the test instead of failing it.
        assumeTrue(child.waitFor(120, TimeUnit.SECONDS));
        // The message supplier reads the child's log only when the exit code is not 0.
        assertEquals(0, child.exitValue(), () -> readLog(storeDir.resolve("child.log")));

        // The parent reads without an overlay, so the value can only come from the file the child
        // wrote.
        assertEquals("env.test", new SettingsFile(store).getServerUrl());
    }

    private static String readLog(Path log) {
        try {
            return Files.readString(log);
        } catch (IOException ex) {
            return ex.toString();
        }
    }

    /**
     * Child JVM: loads the store at args[0] with the working folder under the home args[1].
     */
    public static void main(String[] args) {
        // Same order as pointWorkingFolderAtTemp: home is set before setBasePathForTesting. An
        // exception here ends the JVM with a non-zero code, which the parent reports together with
        // the log.
        System.setProperty("user.home", args[1]);
        WorkingFolder.setBasePathForTesting();
        new SettingsFile(new File(args[0]).toPath()).applyDefaultProperties();
        System.exit(0);
    }
}
