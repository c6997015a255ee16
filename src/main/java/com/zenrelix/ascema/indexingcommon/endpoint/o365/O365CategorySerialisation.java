/*
 * Reads an O365Category from JSON with one shared, lenient Jackson mapper. When the text can't be
 * read it logs a warning and returns an empty Optional instead of throwing.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.o365;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the O365Category that a categorise action carries as JSON.
 */
public class O365CategorySerialisation {

    private static final Logger LOG = LogManager.getLogger();
    /**
     * Unknown properties are ignored, so keys other than the category's own are skipped instead of
     * failing the read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private O365CategorySerialisation() {
    }

    public static Optional<O365Category> fromJson(String json) {
        try {
            // A JSON null literal gives an empty Optional. A null input string makes Jackson throw
            // IllegalArgumentException, which is caught below.
            return Optional.ofNullable(MAPPER.readValue(json, O365Category.class));
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            LOG.warn("Unreadable category: {}", ex.getMessage());
            return Optional.empty();
        }
    }
}
