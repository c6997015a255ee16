/*
 * Trains templates from example files on a working copy of the model, then either saves those
 * changes or discards them.
 */
package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TrainingResult;

import java.util.List;

public interface ModelCreationInterface {

    // print out specifics of the addition
    TrainingResult addTemplate(String name, List<FileHolder> examples, String owner);
       
    TrainingResult checkTraining(String name, List<FileHolder> candidates);
    
    // don't allow retraining of unknown
    TrainingResult reTrain(String name, List<FileHolder> oldFiles, List<FileHolder> newFiles);
    
    
    /**
     * Training calls change only the working copy until save is called.
     */
    void save();
    void discardChanges();
    
}
