/*
 * Classifies parsed file text against the Bayes model in a classification store. It falls back to
 * the unknown name when there is no text or when the model has no categories. getClassName parses
 * the raw file bytes itself and returns only the name.
 */
package com.zenrelix.ascema.endpointclassification.classification;

import com.zenrelix.ascema.endpointclassification.types.ClassificationName;
import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.parsers.FullParser;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BayesLookup {

    public static ClassificationName classify(ClassificationStore store, String filename, ParseResult parts) {
        
        // The null check comes first so getText is never called on null. Empty text, as from a
        // file the parser got nothing out of, also gives the unknown name.
        if (parts != null && !parts.getText().isEmpty()) {
           if (store.getBayes().getCategoriesTotal() == 0) {
                Logger.getLogger(BayesLookup.class.getName()).log(Level.WARNING, "bayes model not trained - return unknown");
                return ClassificationName.createUnknownName();
            }
            
            Classifier cd = new Classifier(store, filename, parts);
            return cd.classifyLookup();  
        }
        else
            Logger.getLogger(BayesLookup.class.getName()).log(Level.FINE, "{0} No text returned from Tika",filename);

        return ClassificationName.createUnknownName();
    }

    // TODO this is a hack - make more consistent with the use of ClassName
    public static String getClassName(ClassificationStore store, FileHolder holder) {
        
        // Unlike classify, an untrained model gives null here instead of the unknown name, and the
        // file is not parsed at all.
        if (store.getBayes().getCategoriesTotal() == 0)
           return null;
        
        FullParser parser = ParserFactory.buildFullParser();
        ParseResult res = parser.fullParse(holder.getContentsAsByteBuffer());
        ClassificationName tds = classify(store,holder.getFileName(), res);        
        return tds.name;
        
    }
    
}
