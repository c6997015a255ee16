/*
 * Round-trips a SearchResult through its byte form and ResultsSerialiser.fromBytes. It checks that
 * the job fields, the path and the result type survive, and that the match keeps its digest and
 * confidence while its text stays encrypted.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.MatchingTextEncryptor;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ResultsSerialiserTest {

    @Test
    void searchResultToBytesAndBack() {
        Job job = new Job("dev-1", new byte[0], "task-1", "search", JobPriority.HIGH, false, null, "admin", "tmpl-1", "mgr-1");
        FileDates dates = new FileDates(Instant.now(), Instant.now(), Instant.now());
        SearchResult sr = new SearchResult(job, "host-a", "/data/a.txt", dates, "", "info", NamedArea.none(),
                Set.of(), BaseResult.ResultType.SEARCH_RESULT);
        PatternMatchResult pm = new PatternMatchResult("CREDIT_CARD", "Credit card", 10, "4111111111111111", Confidence.HIGH.ordinal());
        // addResults digests and encrypts each match with the device's encryptor, which sets pm's
        // digest for the comparison below.
        sr.addResults(List.of(pm), new MatchingTextEncryptor("dev-1"));

        // fromBytes picks the subtype from the bytes, so the cast back to SearchResult relies on
        // the stored result type.
        SearchResult back = (SearchResult) ResultsSerialiser.fromBytes(sr.toByteBuffer().array());

        assertEquals(BaseResult.ResultType.SEARCH_RESULT, back.getResultType());
        assertEquals("task-1", back.getJobId());
        assertEquals("mgr-1", back.getManagerUUID());
        assertEquals("/data/a.txt", back.getFilePath());
        PatternMatchResult got = back.getResults().iterator().next();
        // The plain card number does not come back; the text stays in its encrypted form.
        assertNotEquals("4111111111111111", got.getMatchingText());
        assertEquals(pm.getMatchingTextDigest(), got.getMatchingTextDigest());
        // Confidence goes in as an ordinal and is read back as the enum.
        assertEquals(Confidence.HIGH, got.getConfidence());
    }
}
