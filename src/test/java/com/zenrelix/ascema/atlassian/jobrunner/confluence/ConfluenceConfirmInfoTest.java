/*
 * Checks that confirm info survives a round trip through its string form. It also checks that
 * strings in the older comma form are read only by the separate fallback.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;

import org.junit.jupiter.api.Test;

class ConfluenceConfirmInfoTest {

    @Test
    void confirmPathWrittenAtSearchIsReadBackAtConfirm() throws JsonProcessingException {
        ParentInfo parent = new ParentInfo("77", "/SP/Page/c", "12", "12");
        String path = new ConfluenceConfirmInfo("77", "3", "comment", parent).encodeToString();

        ConfluenceConfirmInfo read = ConfluenceConfirmInfo.fromString(path);
        assertEquals("77", read.getId());
        assertEquals("3", read.getVersion());
        assertEquals("comment", read.getType());
        // An explicit version makes the info not current; the two-argument form below, which has
        // no version, reads back as current.
        assertFalse(read.isCurrentVersion());
        assertFalse(read.isRootType());
        // The parent survives the round trip, and its actionable parent id reads back as 12.
        assertEquals("12", read.getParent().get().getActionableParentId());
        assertTrue(ConfluenceConfirmInfo.fromString(new ConfluenceConfirmInfo("5", "page").encodeToString()).isCurrentVersion());
    }

    @Test
    void pathsOfTheOlderFormatAreReadByTheFallback() {
        // The plain parser rejects the old form with a JSON error, so that form needs the
        // fallback.
        assertThrows(JsonProcessingException.class, () -> ConfluenceConfirmInfo.fromString("12345,2"));
        // The old form is the id and the version separated by a comma.
        ConfluenceConfirmInfo old = ConfluenceConfirmInfo.fromStringOldFormat("12345,2");
        assertEquals("12345", old.getId());
        assertEquals("2", old.getVersion());
        // A string not in that form gives an empty result rather than an exception.
        assertTrue(ConfluenceConfirmInfo.fromStringOldFormat("not a path").isEmpty());
    }
}
