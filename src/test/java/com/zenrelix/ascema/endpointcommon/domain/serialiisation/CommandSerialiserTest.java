/*
 * Checks that a search command survives being turned into the bytes a Job carries, and that the
 * SerialKiller reader refuses a class it is not configured to accept. The first case builds a
 * filter with one pattern and a start modify date, adds include and exclude paths, and serialises
 * the command with CommandSerialiser. It hands those bytes to a Job and reads the command back
 * through job.command(), then compares the fields that came back. The second case writes a
 * PriorityQueue with plain Java serialisation and expects the reader built from the jobser.conf
 * resource to throw InvalidClassException on read.
 */
package com.zenrelix.ascema.endpointcommon.domain.serialiisation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.PriorityQueue;

import org.junit.jupiter.api.Test;

class CommandSerialiserTest {

    @Test
    void searchCommandTravelsInsideAJob() {
        SearchFilterCommon filter = new SearchFilterCommon();
        filter.addPattern("CREDIT_CARD", "Credit card", Confidence.HIGH, 1, PatternContextWords.empty());
        filter.setStartModifyDate(LocalDate.of(2024, 1, 31));
        EndpointSearchConfiguration where = new EndpointSearchConfiguration(List.of("/data"), List.of("/data/tmp"), false, false);
        // The four nulls leave the other parts of the unified configuration unset; only the common
        // filter and the endpoint locations are read back below.
        SearchCommand cmd = new SearchCommand(new UnifiedSearchConfiguration(filter, where, null, null, null, null));

        // The job is given only bytes, so job.command() must rebuild the whole command from them;
        // the remaining constructor arguments are labels this case never reads back.
        Job job = new Job("dev-1", CommandSerialiser.toByteArray(cmd), "task-1", "search", JobPriority.HIGH,
                false, null, "admin", "tmpl-1", "mgr-1");
        BaseCommand back = job.command();

        // Checking the type first makes the cast to SearchCommand on the next line meaningful
        // rather than a ClassCastException.
        assertEquals(BaseCommand.CommandType.UNIFIED_SEARCH, back.getCommandType());
        SearchCommand search = (SearchCommand) back;
        assertEquals(List.of("/data"), search.getConfig().getSearch().getIncludePaths());
        // Both getters return Optionals, so orElseThrow fails the case if the filter or its start
        // date was lost in the round trip.
        assertEquals(LocalDate.of(2024, 1, 31), search.getCommonFilter().orElseThrow().getStartModifyDate().orElseThrow());
        assertEquals("CREDIT_CARD", search.getCommonFilter().orElseThrow().getPatterns().iterator().next().getName());
    }

    @Test
    void classOutsideTheAllowListIsRefused() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            // The queue is written with an ordinary ObjectOutputStream, so acceptance is decided
            // only on the reading side.
            out.writeObject(new PriorityQueue<>(List.of("a")));
        }
        // try-with-resources closes the reader even when the assertion inside fails.
        try (SerialKiller in = new SerialKiller(new ByteArrayInputStream(bos.toByteArray()), "/jobser.conf")) {
            // The refusal must come from readObject itself as InvalidClassException; a successful
            // read or any other exception fails the case.
            assertThrows(InvalidClassException.class, in::readObject);
        }
    }
}
