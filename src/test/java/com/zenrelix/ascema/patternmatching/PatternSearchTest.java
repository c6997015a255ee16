/*
 * Runs the pattern matcher over sample text and compares the set of "name | matched text |
 * confidence" strings it reports. One test checks which values are found or rejected; the other
 * checks that a nearby context word raises a match's confidence.
 */
package com.zenrelix.ascema.patternmatching;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.PatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class PatternSearchTest {

    /** Searches the text for the named patterns, as MatcherWrapper does for each part of a file. */
    private static Set<String> search(String text, String... names) {
        // Each name becomes a config that uses it for both of its first two fields, with LOW
        // confidence, 1, and no context words.
        List<PatternConfig> configs = Stream.of(names)
                .map(n -> new PatternConfig(n, n, Confidence.LOW, 1, PatternContextWords.empty()))
                .toList();
        List<PatternMatchResult> found = Matcher.getResult("", "", text, new PatternCheckCollection(configs, false));
        // Results are collected into a set, so their order and any duplicates do not affect the
        // comparison.
        return found.stream()
                .map(r -> r.getName() + " | " + r.getMatchingText() + " | " + r.getConfidence())
                .collect(Collectors.toSet());
    }

    @Test
    void searchFindsValidNumbersAndSkipsThoseWithWrongCheckDigits() {
        // The last sentence repeats each kind with a change the search must reject: a different
        // last digit for the card and the first IBAN, a QQ prefix, a 666 SSN, a five-digit order
        // number, and hermes, which is not in the list.
        String text = "Confidential: card 4532 0151 1283 0366, IBAN GB82WEST12345698765432, "
                + "NI number AB 12 34 56 C, SSN 536-22-1234, order ORD-123456 for apollo.\n"
                + "Short IBANs NL91ABNA0417164300 and BE68539007547034 too, BIC DEUT DE FF.\n"
                + "Not so: card 4532 0151 1283 0367, IBAN GB82WEST12345698765433, "
                + "NI number QQ 12 34 56 C, SSN 666-22-1234, order ORD-12345 for hermes.";

        // The last three names carry their own terms after a prefix. The expected results show
        // that the keyword matches regardless of letter case and that a matched word keeps its
        // trailing punctuation, as in "Confidential:" and "apollo.".
        Set<String> got = search(text, "CREDIT_CARD", "IBAN", "SWIFT", "UK_NI", "US_SSN", "KEYWORDconfidential",
                "REGEXOrder No;ORD-[0-9]{6}", "LISTKEYWORDProjects;Apollo, Zeus");
        // Without a context word, the card is reported as MEDIUM while every other match is HIGH;
        // the next test shows a context word raising it.
        assertEquals(Set.of(
                "CREDIT_CARD | 4532 0151 1283 0366 | MEDIUM",
                "IBAN | GB82WEST12345698765432 | HIGH",
                "IBAN | NL91ABNA0417164300 | HIGH", "IBAN | BE68539007547034 | HIGH",   // shorter than 20
                "SWIFT | DEUT DE FF | HIGH",
                "UK_NI | AB 12 34 56 C | HIGH",
                "US_SSN | 536-22-1234 | HIGH",
                "KEYWORDconfidential | Confidential: | HIGH",
                "REGEXOrder No;ORD-[0-9]{6} | ORD-123456 | HIGH",
                "LISTKEYWORDProjects;Apollo, Zeus | apollo. | HIGH"), got);
    }

    @Test
    void aContextWordNearANumberRaisesItsConfidence() {
        // a phrase that ends the text; a four-letter word
        assertEquals(Set.of("CREDIT_CARD | 4532 0151 1283 0366 | HIGH"),
                search("4532 0151 1283 0366 is my card number", "CREDIT_CARD"));
        // Here the context word comes before the number, and the six-digit group ahead of the
        // account number is not reported as a match.
        assertEquals(Set.of("UK_BANK_ACCOUNT | 66374958 | HIGH"),
                search("bank 089999 66374958", "UK_BANK_ACCOUNT"));
    }
}
