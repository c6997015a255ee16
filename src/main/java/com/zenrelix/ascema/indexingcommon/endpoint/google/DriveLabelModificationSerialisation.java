/*
 * Converts a DriveLabelModificationCommand to and from JSON with one shared Jackson mapper. On
 * failure it logs a warning and returns an empty Optional or an empty string instead of throwing.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.google;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JSON form of a DriveLabelModificationCommand (label action values and the undo store).
 */
public class DriveLabelModificationSerialisation {

    private static final Logger LOG = LogManager.getLogger();
    /**
     * Unknown properties are ignored, so JSON with extra keys is still read and the extra keys are
     * dropped.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private DriveLabelModificationSerialisation() {
    }

    public static Optional<DriveLabelModificationCommand> fromJson(String json) {
        try {
            // A JSON null literal maps to null and so gives an empty Optional. Jackson rejects a
            // null input string with IllegalArgumentException, which the catch below turns into an
            // empty result.
            return Optional.ofNullable(MAPPER.readValue(json, DriveLabelModificationCommand.class));
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            LOG.warn("Unreadable label modification: {}", ex.getMessage());
            return Optional.empty();
        }
    }

    public static String toJson(DriveLabelModificationCommand command) {
        try {
            return MAPPER.writeValueAsString(command);
        } catch (JsonProcessingException ex) {
            LOG.warn("Label modification not written: {}", ex.getMessage());
            // A failed write is marked by an empty string, not null, so callers have to test for
            // emptiness before they store or send the result.
            return "";
        }
    }
}
