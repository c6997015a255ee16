/*
 * Checks that CategoryHelper, given an O365 category parsed from JSON, creates that category in
 * the user's master list in its colour and then adds its name to a message's existing categories.
 * An anonymous O365Client replaces the Graph calls: it hands back a single message and records
 * each category created and each category list written to a message. The assertions can therefore
 * read exactly what the helper asked for.
 */
package com.zenrelix.ascema.o365.jobrunner.outlook;

import com.zenrelix.ascema.indexingcommon.endpoint.o365.O365Category;
import com.zenrelix.ascema.indexingcommon.endpoint.o365.O365CategorySerialisation;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.microsoft.graph.beta.models.CategoryColor;
import com.microsoft.graph.beta.models.Message;
import com.microsoft.graph.beta.models.OutlookCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CategoryHelperTest {

    @Test
    void categoryOfAnActionIsCreatedInItsColourAndAddedToTheMessage() {
        Message msg = new Message();
        msg.setId("m1");
        // A mutable list holding one existing category, which the written result must keep ahead
        // of the new one.
        msg.setCategories(new ArrayList<>(List.of("Blue")));
        List<OutlookCategory> created = new ArrayList<>();
        List<List<String>> written = new ArrayList<>();
        // Graph answers in place of the host: the user's master list is empty.
        O365Client client = new O365Client() {
            @Override
            public Optional<Message> getMessage(String userId, String folderId, String messageId) {
                return Optional.of(msg);
            }

            @Override
            public List<OutlookCategory> listCategories(String userId) {
                return new ArrayList<>();
            }

            @Override
            public void createCategory(String userId, OutlookCategory c) {
                created.add(c);
            }

            @Override
            public boolean setCategoriesOnMessage(String userId, String msgId, List<String> cats) {
                // Copied, so a later change to the helper's list cannot alter what was recorded.
                written.add(new ArrayList<>(cats));
                return true;
            }
        };
        // The PRESET3 colour in the JSON is expected to turn into Graph's CategoryColor.Preset3 on
        // the created category.
        O365Category cat = O365CategorySerialisation.fromJson("{\"displayName\":\"Secret\",\"colour\":\"PRESET3\"}").get();

        // Because the master list is empty, the helper must create the category before setting it
        // on the message, which the next assertion counts.
        assertTrue(new CategoryHelper(client).addCategoryToMessage("u1", "f1", "m1", cat));
        assertEquals(1, created.size());
        assertEquals("Secret", created.get(0).getDisplayName());
        assertEquals(CategoryColor.Preset3, created.get(0).getColor());
        // Exactly one write, with the existing category first and the new one appended after it.
        assertEquals(List.of(List.of("Blue", "Secret")), written);
    }
}
