/*
 * Contract for an external classifier that keeps its own set of classifications, which can be
 * created, updated, listed or deleted by name, and that classifies parsed file content.
 */
package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.types.ClassifierName;
import com.zenrelix.ascema.endpointclassification.types.ExternalClassification;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.Set;

public interface IExternalClassifier {
    
  ClassifierName  getClassifierName();  
  
  ExternalClassification createOrUpdateClassificationAction(ExternalClassification classification);
    
  Set<ExternalClassification>  getAllClassifications();
    
  boolean deleteClassification(String classname);
  
  ExternalClassification classify(ParseResult parsedparts);      
}
