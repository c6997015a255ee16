/*
 * Carries a classification model's bytes to the UI; the array is kept as passed in, not copied.
 */
package com.zenrelix.ascema.core.events;

/**
 *Send to UI
 */
public class ClassificationModelEvent {

    private final byte[] model;
            
    public ClassificationModelEvent(byte[] model) {
        this.model = model;
    }

    public byte[] getModel() {
        return model;
    }
    
    
    
    
   
   
    
    
}
