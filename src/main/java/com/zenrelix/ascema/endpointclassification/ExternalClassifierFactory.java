/*
 * Maps classifier names to classifier objects and reads or sets whether each one is enabled. The
 * single classifier is built once in the constructor from the shared StoreManager. The enabled
 * flags are kept in the manager's external classification store and are read from it on every
 * call, not cached in this object.
 */
package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.endpointclassification.external.BoldenJamesClassifier;
import com.zenrelix.ascema.endpointclassification.types.ClassifierName;

public class  ExternalClassifierFactory implements IExternalClassificationManager {

    IExternalClassifier bolden;
    private final StoreManager mgr;
    
    public ExternalClassifierFactory(StoreManager sm) {
        mgr = sm;
        bolden = new BoldenJamesClassifier(mgr);
    }
    
    @Override
    public IExternalClassifier getClassifierbyName(ClassifierName name) {
       if (name.equals(ClassifierName.BOLDEN_JAMES))
           return bolden;
       
       return null; // this shouldn't happend but we return null for now then
    }

    @Override
    public Boolean isEnabled(ClassifierName name) {
        return mgr.getExternalClassificationStore().isEnabled(name);
    }

    @Override
    public void setEnabled(ClassifierName name, Boolean enabled) {
        mgr.getExternalClassificationStore().setEnabled(name, enabled);
    }
    
}
