/*
 * Drives each endpoint file job end to end: a test writes files under its own temp folder, sends a
 * command with a task id through a JobHarness, then waits for that task's states and collects its
 * results to compare with what the files hold. The SettingsFile singleton is set to ENDPOINT once
 * before any test, and every test opens and closes its own harness with try-with-resources. Pause
 * and cancel requests do not go through the harness but through the global EventBus, keyed by the
 * same task id. A test sends first, then awaits RUNNING, PAUSED, DONE or CANCELLED, and drains
 * results last.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.JobHarness.search;

import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.PauseJobEvent;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmResult;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddedSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineCommand;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalSearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolder;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolderType;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTEndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each endpoint file job, sent as the server sends it and run by the job runner manager that
 * AppComponents wires up, on files made here, with one harmless mistake that the job checks for.
 */
class EndpointJobsTest {

    /**
     * The trailing space means a word appended to CARD starts after a gap instead of running into
     * the last digits, as in CARD + "confidential".
     */
    private static final String CARD = "card 4111 1111 1111 1111 ";

    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so relativizing a
     * result's path against it gives short names such as "sub/more.txt".
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void asAnEndpoint() throws ClassNotFoundException {
        Class.forName(JobHarness.class.getName()); // its test working folder, before any setting
        SettingsFile.getInstance().setDeviceType(DeviceType.ENDPOINT); // a cloud test before may have left its own
    }

    /**
     * Parent folders are made first so nested names work. Files.writeString replaces an existing
     * file, which is how the confirm test changes "change.txt" after the search has run.
     */
    private Path write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        return Files.writeString(dir.resolve(name), text);
    }

    /**
     * Every archive gets the same two entries, a.txt with the given text and b.txt with "plain".
     * Calling it again with the same name replaces the archive.
     */
    private void zip(String name, String a) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve(name)))) {
            zip.putNextEntry(new ZipEntry("a.txt"));
            zip.write(a.getBytes());
            zip.putNextEntry(new ZipEntry("b.txt"));
            zip.write("plain".getBytes());
        }
    }

    /** J7: a result per sensitive file with its patterns; an include path that is gone is skipped. */
    @Test
    void unifiedSearchReportsEachSensitiveFile() throws Exception {
        write("cards.txt", CARD + "confidential");
        write("sub/more.txt", "visa 4012888888881881 and 5555555555554444");
        write("plain.txt", "nothing here");
        try (JobHarness agent = new JobHarness()) {
            // The first include path does not exist, and the job has to skip it and still scan
            // dir. The pattern names given here are the names that come back in each
            // PatternMatchResult.
            agent.send(new SearchCommand(search(List.of(dir.resolve("missing"), dir), List.of(), "CREDIT_CARD", "KEYWORDconfidential")), "s1");
            // A RUNNING state carries no progress. The DONE state counts all three files,
            // plain.txt included, even though plain.txt yields no result.
            assertNull(agent.await("s1", JobState.RUNNING).progress());
            assertEquals(3, agent.await("s1", JobState.DONE).progress().getTotalFiles());
            List<BaseResult> results = agent.drain();
            Map<String, Set<String>> found = new TreeMap<>();
            // Each entry maps the path relative to dir to the set of pattern names matched in that
            // file. A file without a result, such as plain.txt, never gets a key.
            results.forEach(r -> found.put(dir.relativize(Path.of(r.getFilePath())).toString(),
                    ((SearchResult) r).getResults().stream().map(PatternMatchResult::getName).collect(Collectors.toSet())));
            // Collecting into a set collapses repeated names, so the two card numbers in more.txt
            // still give a single CREDIT_CARD.
            assertEquals(Map.of("cards.txt", Set.of("CREDIT_CARD", "KEYWORDconfidential"), "sub/more.txt", Set.of("CREDIT_CARD")), found);
        }
    }

    /** J8: the text of every file as embeddings; an include path that is also excluded is skipped. */
    @Test
    void knowledgeBaseSearchSendsTheTextOfEveryFile() throws Exception {
        write("a.txt", "alpha text");
        write("sub/b.txt", "beta text");
        write("skip/c.txt", "gamma text");
        // The command is built with no configuration. getDeclaredField is called on SearchCommand
        // because it does not see fields inherited by a subclass, and setAccessible opens the
        // private field.
        EmbeddedSearchCommand command = new EmbeddedSearchCommand();
        Field config = SearchCommand.class.getDeclaredField("config");
        config.setAccessible(true);
        // The folder skip is both included and excluded, so c.txt must not appear. No patterns are
        // passed, yet the text of every file is still expected.
        config.set(command, search(List.of(dir, dir.resolve("skip")), List.of(dir.resolve("skip"))));
        try (JobHarness agent = new JobHarness()) {
            agent.send(command, "k1");
            // Trimming ignores whitespace around the uncompressed text, and the set ignores the
            // order in which results arrive.
            Set<String> texts = agent.resultsUntilDone("k1").stream().map(r -> ((EmbeddingResult) r).uncompress().trim())
                    .collect(Collectors.toSet());
            assertEquals(Set.of("alpha text", "beta text"), texts);
        }
    }

    /** J9: matching contents, a zip entry and a mail among them; a ".zip" that isn't one is sent whole. */
    @Test
    void retrievalSendsTheMatchingContents() throws Exception {
        // The mail is a plain text file with headers and a card in its body. The whole file is
        // expected back as the content.
        Path eml = write("mail.eml", "From: a@example.com\nTo: b@example.com\nSubject: pay\n\nplease charge " + CARD + "\n");
        // A file named .zip that is plain text has to be retrieved as a whole file rather than
        // opened as an archive.
        write("fake.zip", CARD);
        write("plain.txt", CARD);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("archive.zip")))) {
            zip.putNextEntry(new ZipEntry("inner.txt"));
            zip.write(("zipped " + CARD).getBytes());
        }
        try (JobHarness agent = new JobHarness()) {
            agent.send(new RetrievalSearchCommand("", search(List.of(dir), List.of(), "CREDIT_CARD")), "r1");
            Map<String, String> contents = new HashMap<>();
            for (BaseResult r : agent.resultsUntilDone("r1")) {
                RetrievalResult rr = (RetrievalResult) r;
                // Mail results get a " (mail)" suffix on their key. The expected keys show the
                // stored name of the mail as "mail.eml.eml" and of the zip entry as "/inner.txt".
                contents.put(rr.getStoredFilename() + (rr.isIsEmail() ? " (mail)" : ""), new String(rr.getContent()));
            }
            assertEquals(Map.of("mail.eml.eml (mail)", Files.readString(eml), "fake.zip", CARD, "plain.txt", CARD,
                    "/inner.txt", "zipped " + CARD), contents);
        }
    }

    /** J6: matches of an unchanged file stay alerted; once changed or removed they are resolved. */
    @Test
    void confirmResolvesMatchesOnceTheFileChangesOrGoes() throws Exception {
        for (String name : List.of("keep.txt", "change.txt", "gone.txt")) {
            write(name, CARD);
        }
        zip("parts.zip", CARD + "confidential");
        try (JobHarness agent = new JobHarness()) {
            // Search results from c0 are gathered before any file changes, so every confirm below
            // checks a match recorded against the old contents.
            agent.send(new SearchCommand(search(List.of(dir), List.of(), "CREDIT_CARD", "KEYWORDconfidential")), "c0");
            List<BaseResult> found = agent.resultsUntilDone("c0");
            // Between search and confirm, change.txt loses its card, gone.txt is removed and the
            // archive is rewritten. keep.txt is left as it was.
            write("change.txt", "card removed");
            Files.delete(dir.resolve("gone.txt"));
            zip("parts.zip", CARD); // the keyword is gone from a.txt, its card is not; b.txt is plain
            Map<String, String> statuses = new TreeMap<>();
            for (BaseResult r : found) {
                SearchResult sr = (SearchResult) r;
                agent.send(new ConfirmCommand(sr.getJobId(), new String[0], sr.getDeviceId(), // the card before the keyword
                        sr.getResults().stream().sorted(Comparator.comparing(PatternMatchResult::getName)).toList(),
                        sr.getFilePath(), sr.getSubPath(), sr.getConfirmPath(), NamedArea.none()), "c-" + sr.getSubPath());
                // Sorting by name puts CREDIT_CARD before KEYWORDconfidential, so get(0) is always
                // the card's status. For a.txt that is why the status stays alerted even though
                // its keyword is gone.
                PatternMatchResult pm = ((ConfirmResult) agent.resultsUntilDone("c-" + sr.getSubPath()).get(0)).getResults().get(0);
                statuses.put(sr.getSubPath(), pm.getStatus() + " " + pm.getResultStatusReason());
            }
            // b.txt has no entry because the search gave it no result and so it was never
            // confirmed.
            assertEquals(Map.of("keep.txt", "ALERTED NOT_REDACTED", "change.txt", "CONFIRMED_RESOLVED REDACTED",
                    "gone.txt", "CONFIRMED_RESOLVED REDACTED", "/a.txt", "ALERTED NOT_REDACTED"), statuses);
        }
    }

    /** J12: quarantined files come back or are deleted; a file that is not there fails. */
    @Test
    void quarantinedFilesAreRestoredOrDeleted() throws Exception {
        Path kept = write("kept.txt", "restore me");
        Path dropped = write("dropped.doc", "delete me");
        try (JobHarness agent = new JobHarness()) {
            // Quarantining a path that does not exist must fail with a reason that mentions "not
            // found".
            agent.send(new QuarantineCommand(1L, QuarantineAction.QUARANTINE, dir.resolve("missing.txt").toString(), "", "g"), "q0");
            QuarantineResult missing = agent.result(QuarantineResult.class);
            assertFalse(missing.isSuccess());
            // The actual reason is passed as the assertion message, so a failure shows what the
            // job said.
            assertTrue(missing.getFailureReason().contains("not found"), missing.getFailureReason());
            Map<Path, String> qpaths = new HashMap<>();
            for (Path f : List.of(kept, dropped)) {
                agent.send(new QuarantineCommand(2L, QuarantineAction.QUARANTINE, f.toString(), "", "g"), "q-" + f.getFileName());
                // The quarantine path is kept for each original, because UNQUARANTINE and DELETE
                // below need it alongside the original path.
                qpaths.put(f, agent.result(QuarantineResult.class).getQuarantinePath());
            }
            // After quarantine only renamed files remain: each original base name, a marker, and
            // the original extension.
            assertEquals(Set.of("kept_CONTENT_QUARANTINED_BY_EXAMPLEVENDOR.txt", "dropped_CONTENT_QUARANTINED_BY_EXAMPLEVENDOR.doc"),
                    Files.list(dir).map(p -> p.getFileName().toString()).collect(Collectors.toSet()));

            // Unquarantine names both the original path and the quarantine path, and the result
            // type is REVERTED.
            agent.send(new QuarantineCommand(2L, QuarantineAction.UNQUARANTINE, kept.toString(), qpaths.get(kept), "g"), "u1");
            assertEquals(QuarantineResult.TYPE.REVERTED, agent.result(QuarantineResult.class).getType());
            agent.send(new QuarantineCommand(2L, QuarantineAction.DELETE, dropped.toString(), qpaths.get(dropped), "g"), "d1");
            assertEquals(QuarantineResult.TYPE.DELETED, agent.result(QuarantineResult.class).getType());
            // Only kept.txt is left, back at its original path with its original text.
            assertEquals(List.of(kept), Files.list(dir).toList());
            assertEquals("restore me", Files.readString(kept));
            // No file remains at the dropped file's quarantine path with ".enc" appended.
            assertFalse(Files.exists(Path.of(qpaths.get(dropped) + ".enc")));
        }
    }

    /** J11: files written or changed later in a watched folder or a sub-folder made again are reported; a gone folder is ignored. */
    @Test
    void protectReportsSensitiveFilesWrittenLater() throws Exception {
        Path benign = write("watched/benign.txt", "nothing yet");
        Path sub = Files.createDirectory(dir.resolve("watched/sub"));
        RTEndpointSearchConfiguration ep = new RTEndpointSearchConfiguration();
        // The first special folder does not exist and must be ignored. Only watched is monitored,
        // sub included.
        ep.setSpecialFolders(List.of(new SpecialFolder(SpecialFolderType.OTHER, dir.resolve("gone").toString()),
                new SpecialFolder(SpecialFolderType.OTHER, dir.resolve("watched").toString())));
        // No include paths are given, so the folders to watch come only from the endpoint
        // configuration. The other parts of the configuration are null.
        RTCommand command = new RTCommand(new RTSearchConfiguration(search(List.of(), List.of(), "CREDIT_CARD").getCommonFilter(), ep,
                null, null, null, null));
        try (JobHarness agent = new JobHarness()) {
            agent.send(command, "p1");
            agent.await("p1", JobState.RUNNING);
            // A new card file is written each second, up to 30 times, and the first result of any
            // kind ends the loop.
            BaseResult first = null;
            for (int i = 0; i < 30 && first == null; i++) { // until the watch is up
                write("watched/new" + i + ".txt", CARD);
                // poll returns null when a second passes with no result.
                first = agent.results.poll(1, TimeUnit.SECONDS);
            }
            assertNotNull(first, "no result for a new file");
            Files.writeString(benign, "now " + CARD);
            BaseResult changed;
            // Results for the new*.txt files can still be arriving, so they are skipped until a
            // result for another path arrives or 30 seconds pass.
            while ((changed = agent.results.poll(30, TimeUnit.SECONDS)) != null && changed.getFilePath().contains("/new")) {
            }
            assertNotNull(changed, "no result for a changed file");
            // The change to a file that existed before the watch started must come back as a
            // real-time result for that file's path.
            assertEquals(List.of(BaseResult.ResultType.RT_PROTECT_RESULT, benign.toString()), List.of(changed.getResultType(), changed.getFilePath()));
            Files.delete(sub); // a watched folder deleted and made again is watched again
            // The pauses give the watch time to see the folder vanish and then come back before a
            // file is written into it.
            Thread.sleep(1000);
            Files.createDirectory(sub);
            Thread.sleep(1000);
            Path inSub = write("watched/sub/card.txt", CARD);
            // Results for any other path are skipped, with up to 10 seconds allowed for each.
            while ((changed = agent.results.poll(10, TimeUnit.SECONDS)) != null && !changed.getFilePath().equals(inSub.toString())) {
            }
            assertNotNull(changed, "no result for a file in a folder made again");
            // Cancel goes through the event bus by task id, and the task must reach CANCELLED.
            EventBus.eventBus.post(new CancelJobEvent("p1"));
            agent.await("p1", JobState.CANCELLED);
        }
    }

    /** J14: a paused search resumes from its saved state; a cancelled one stops; an unknown id changes nothing. */
    @Test
    void pausedSearchResumesAndCancelledSearchStops() throws Exception {
        for (int i = 0; i < 24; i++) {
            // Integer division spreads the files over three folders: f0–f7 in d0, f8–f15 in d1,
            // f16–f23 in d2.
            write("d" + i / 8 + "/f" + i + ".txt", CARD);
        }
        SearchCommand command = new SearchCommand(search(List.of(dir), List.of(), "CREDIT_CARD"));
        try (JobHarness agent = new JobHarness()) {
            agent.send(command, "x1");
            Set<String> files = new TreeSet<>();
            // The TreeSet keeps distinct paths, so the loop waits for 10 different files before
            // pausing.
            while (files.size() < 10) {
                files.add(agent.result(SearchResult.class).getFilePath());
            }
            // A cancel for an unknown id must leave x1 alone, which the PAUSED wait below shows.
            EventBus.eventBus.post(new CancelJobEvent("no-such-task"));
            EventBus.eventBus.post(new PauseJobEvent("x1", false));
            // Progress saved at the pause covers fewer than all 24 files.
            assertTrue(agent.await("x1", JobState.PAUSED).progress().getTotalFiles() < 24);
            // Results that were already queued at the pause still count toward the files seen.
            agent.drain().forEach(r -> files.add(r.getFilePath()));

            // The same command object under the same task id resumes the paused job.
            agent.send(command, "x1");
            List<BaseResult> resumed = agent.resultsUntilDone("x1");
            resumed.forEach(r -> files.add(r.getFilePath()));
            assertEquals(24, files.size());
            // At least 10 files were seen before the pause, so a resume from the saved state
            // leaves about 14. A restart would send all 24, and the limit of 20 tells the two
            // apart.
            assertTrue(resumed.size() < 20, "resumed from the start: " + resumed.size());

            // A new id starts a fresh search, and one result shows it is running before the
            // cancel.
            agent.send(command, "x2");
            agent.result(SearchResult.class);
            EventBus.eventBus.post(new CancelJobEvent("x2"));
            assertTrue(agent.await("x2", JobState.CANCELLED).progress().getTotalFiles() < 24);
            // After CANCELLED, no further state may arrive within two seconds.
            assertNull(agent.states.poll(2, TimeUnit.SECONDS));
        }
    }
}
