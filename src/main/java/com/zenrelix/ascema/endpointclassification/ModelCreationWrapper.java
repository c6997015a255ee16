/*
 * Runs template training on a temporary working store that is created on first use, so the master
 * store is not touched until save. save persists the working store and hands it to the manager as
 * the new master. discardChanges releases the working store and starts a fresh temporary one.
 */
package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.classification.BayesModel;
import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.endpointclassification.types.FileHolder;
import com.zenrelix.ascema.endpointclassification.types.TrainingResult;

import java.util.List;

public class ModelCreationWrapper implements ModelCreationInterface {
   
   private StoreManager.WorkingStores store = null;
   private final StoreManager mgr;
   
   public ModelCreationWrapper(StoreManager sm) {
       mgr = sm;
   }
   
   /**
    * Synchronized so that two threads calling this for the first time at once create only one
    * temporary store.
    */
   private synchronized StoreManager.WorkingStores getStore() {
       if (store == null)
           store = mgr.createTemporaryStore();
       
       return store;
   }
    
    @Override
    public TrainingResult addTemplate(String name, List<FileHolder> examples, String owner) {
        TrainingResult templateAdded = BayesModel.addTemplate(getStore(), name, examples, owner);
        return templateAdded;
    }
    
    @Override
    public TrainingResult checkTraining(String name, List<FileHolder> candidates) {
        return BayesModel.checkTraining(getStore(), name, candidates);
    }
    

    @Override
    public TrainingResult reTrain(String name, List<FileHolder> oldFiles, List<FileHolder> newFiles) {
       return BayesModel.reTrain(getStore(), name, oldFiles, newFiles);
    }

    @Override
    public void save() {
        getStore().store();
        mgr.replaceMasterStore(getStore());
    }

    @Override
    public void discardChanges() {
        // The replacement store is created right away instead of leaving the field null.
        mgr.discardWorkingStore(store);
        store = this.mgr.createTemporaryStore();
    }

}
