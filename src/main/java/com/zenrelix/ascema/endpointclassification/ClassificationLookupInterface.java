package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.types.ClassificationResult;
import com.zenrelix.ascema.endpointclassification.types.TemplateDetails;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.List;
import java.util.Optional;

/*
 * This interface uses the classification store directly. Whenever you use this interface make sure you are not holding on to data across calls
 * since it is shared globally and the underlying data may change at any time.
 */
public interface ClassificationLookupInterface {
 
   /**
    * Classification result always holds the internal model's answer, plus an entry for each
    * enabled external classifier that returned a match.
    */
   ClassificationResult classify(String filename, ParseResult parsedparts); 
     
   // this method updates exisitng structures with their details but doesn't add new ones
   // currently if the name doesn't exist than no details are added
   TemplateDetails updateTemplateDetails(TemplateDetails details);
   
   /**
    * Templates are read from the shared master store, so the list reflects its state at call time
    * only.
    */
   List<TemplateDetails> getAllTemplatesExceptUnknown();
   
   List<String> getTemplateNames();
   
   // move this to model creation?
   Optional<TemplateDetails> getTrainingData(String classname);
   
   /**
    * Removes the named template and persists the store, returning whether anything was deleted.
    */
   boolean deleteClassification(String classname);
      
}
