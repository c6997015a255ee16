/*
 * Checks that a Bayes model trained and saved in one folder can be loaded into an agent's
 * ClassificationStore from raw bytes. Two templates are trained through ModelCreationWrapper into
 * the server folder. The saved bayes.model bytes then replace the agent's empty model. A fresh
 * store on the same agent folder shows that the model was persisted and classifies text. Bytes
 * that are not a model raise IOException and leave the loaded model as it was.
 */
package com.zenrelix.ascema.endpointclassification.classification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenrelix.ascema.endpointclassification.ModelCreationWrapper;
import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.parsers.ParseResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClassificationStoreTest {

    /**
     * Wraps the text as UTF-8 file content for training.
     */
    private static FileHolder file(String text) {
        return new FileHolder("f.txt", text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void newModelFromServerBytesReplacesTheAgentsModel(@TempDir Path server, @TempDir Path agent) throws IOException {
        ModelCreationWrapper training = new ModelCreationWrapper(new StoreManager(server));
        training.addTemplate("Invoice", List.of(file("invoice payment amount due total")), "owner");
        training.addTemplate("Recipe", List.of(file("flour sugar eggs bake oven")), "owner");
        training.save();

        ClassificationStore store = new ClassificationStore(agent);
        // A store on an empty folder starts with no categories.
        assertEquals(0, store.getBayes().getCategoriesTotal());
        store.replaceClassifierFromBytes(Files.readAllBytes(server.resolve("bayes.model")));

        // A new store on the agent folder shows that the replacement was written to disk, not only
        // held in memory.
        ClassificationStore reloaded = new ClassificationStore(agent);
        assertEquals(2, reloaded.getBayes().getCategoriesTotal());
        // "bake" and "sugar" occur only in the Recipe training text.
        assertEquals("Recipe", BayesLookup.classify(reloaded, "x.txt", new ParseResult("bake with sugar", null)).getName());

        assertThrows(IOException.class, () -> reloaded.replaceClassifierFromBytes("not a model".getBytes()));
        // The failed replacement keeps both categories.
        assertEquals(2, reloaded.getBayes().getCategoriesTotal());
    }
}
