/*
 * Runs QuarantineHandler directly on temporary files. One test quarantines random content, then
 * decrypts the quarantine folder first with a wrong and then with the agent's device id. The other
 * blocks the placeholder's name with a directory, then checks that the file is still quarantined
 * and that UNQUARANTINE restores it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineCommand;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J12/J3: a file that QUARANTINE encrypted comes back unchanged through -recover with the device
 * id it was quarantined under, and not with another one.
 */
class QuarantineRecoveryTest {

    @BeforeAll
    static void useTempWorkingFolder() throws Exception {
        // user.home is swapped only around setBasePathForTesting, so the working folder base is
        // set while it points at a fresh temp directory, and the real home is restored.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("agenthome").toString());
        WorkingFolder.setBasePathForTesting();
        System.setProperty("user.home", home);
    }

    @Test
    void quarantinedFileIsRecoveredWithItsDeviceIdOnly(@TempDir Path dir) throws Exception {
        // Seeded Random(1) fills the same 100,003 bytes on every run, so a failure repeats.
        byte[] content = new byte[100_003];
        new Random(1).nextBytes(content);
        Path file = Files.write(dir.resolve("report.bin"), content);

        QuarantineResult result = new QuarantineHandler().execute(Job.createForUnitTests(
                new QuarantineCommand(1L, QuarantineAction.QUARANTINE, file.toString(), "", "group")));
        assertTrue(result.isSuccess(), result.getFailureReason());
        Path recovered = Path.of(result.getQuarantinePath());
        // After quarantine neither the original nor the quarantine path exists; only decryptFolder
        // later writes a file at the latter.
        assertFalse(Files.exists(file) || Files.exists(recovered));

        QuarantineHandler.decryptFolder(recovered.getParent().toString(), "another-device");
        // With the wrong id the file must be missing or differ from the original bytes.
        assertFalse(Files.exists(recovered) && Arrays.equals(content, Files.readAllBytes(recovered)));

        // The device id from SettingsFile must restore the exact original bytes at the quarantine
        // path.
        QuarantineHandler.decryptFolder(recovered.getParent().toString(), SettingsFile.getInstance().getUUID());
        assertArrayEquals(content, Files.readAllBytes(recovered));
    }

    @Test
    void fileIsQuarantinedAndRevertedWhenPlaceholderCannotBeWritten(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("report.bin"), "content".getBytes());
        // A directory at that name keeps a regular file from being written there.
        Files.createDirectory(dir.resolve("report_CONTENT_QUARANTINED_BY_EXAMPLEVENDOR.bin"));

        QuarantineResult result = new QuarantineHandler().execute(Job.createForUnitTests(
                new QuarantineCommand(1L, QuarantineAction.QUARANTINE, file.toString(), "", "group")));
        assertTrue(result.isSuccess(), result.getFailureReason());
        assertFalse(Files.exists(file));

        QuarantineResult reverted = new QuarantineHandler().execute(Job.createForUnitTests(new QuarantineCommand(
                1L, QuarantineAction.UNQUARANTINE, file.toString(), result.getQuarantinePath(), "group")));
        assertTrue(reverted.isSuccess(), reverted.getFailureReason());
        assertArrayEquals("content".getBytes(), Files.readAllBytes(file));
    }
}
