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

import org.junit.jupiter.api.Test;

class PatternSearchTest {

    @Test
    void searchFindsValidNumbersAndSkipsThoseWithWrongCheckDigits() {
        List<PatternConfig> configs = List.of("CREDIT_CARD", "IBAN", "UK_NI", "US_SSN", "KEYWORDconfidential",
                "REGEXOrder No;ORD-[0-9]{6}", "LISTKEYWORDProjects;Apollo, Zeus").stream()
                .map(n -> new PatternConfig(n, n, Confidence.LOW, 1, PatternContextWords.empty()))
                .toList();
        String text = "Confidential: card 4532 0151 1283 0366, IBAN GB82WEST12345698765432, "
                + "NI number AB 12 34 56 C, SSN 536-22-1234, order ORD-123456 for apollo.\n"
                + "Not so: card 4532 0151 1283 0367, IBAN GB82WEST12345698765433, "
                + "NI number QQ 12 34 56 C, SSN 666-22-1234, order ORD-12345 for hermes.";

        // as MatcherWrapper does for each part of a file
        List<PatternMatchResult> found = Matcher.getResult("", "", text, new PatternCheckCollection(configs, false));

        Set<String> got = found.stream()
                .map(r -> r.getName() + " | " + r.getMatchingText() + " | " + r.getConfidence())
                .collect(Collectors.toSet());
        assertEquals(Set.of(
                "CREDIT_CARD | 4532 0151 1283 0366 | MEDIUM",
                "IBAN | GB82WEST12345698765432 | HIGH",
                "UK_NI | AB 12 34 56 C | HIGH",
                "US_SSN | 536-22-1234 | HIGH",
                "KEYWORDconfidential | Confidential: | HIGH",
                "REGEXOrder No;ORD-[0-9]{6} | ORD-123456 | HIGH",
                "LISTKEYWORDProjects;Apollo, Zeus | apollo. | HIGH"), got);
    }
}
