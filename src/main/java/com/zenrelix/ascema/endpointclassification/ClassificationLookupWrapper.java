/*
 * Answers classification and template queries against the manager's master store, and adds results
 * from any enabled external classifiers. Every method asks the manager for the master store at
 * call time instead of holding it, so a replaced master store is used from the next call on. Bayes
 * lookup and template reads go through the static BayesLookup and BayesModel helpers, and this
 * class supplies the part of the store that each one needs.
 */
package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.classification.BayesLookup;
import com.zenrelix.ascema.endpointclassification.classification.BayesModel;
import com.zenrelix.ascema.endpointclassification.classification.StoreManager;
import com.zenrelix.ascema.endpointclassification.types.ClassificationResult;
import com.zenrelix.ascema.endpointclassification.types.ClassifierName;
import com.zenrelix.ascema.endpointclassification.types.ExternalClassification;
import com.zenrelix.ascema.endpointclassification.types.TemplateDetails;
import com.zenrelix.ascema.parsers.ParseResult;

import java.util.List;
import java.util.Optional;

public class ClassificationLookupWrapper implements ClassificationLookupInterface {

    /**
     * Built from the same StoreManager in the constructor, so classifiers and their enabled flags
     * come from that manager's stores.
     */
    IExternalClassificationManager externalClassification;
    
   private final StoreManager mgr;
   
   public ClassificationLookupWrapper(StoreManager sm) {
       mgr = sm;
       externalClassification = new ExternalClassifierFactory(mgr);
   }
   
    @Override
    public List<String> getTemplateNames() {
        return BayesModel.getTemplateNames(mgr.getMasterStore().templates());
    }

    @Override
    public ClassificationResult classify(String filename, ParseResult parsedparts) {
      ClassificationResult ret = new ClassificationResult();     
      ret.setAscemaClassification(BayesLookup.classify(mgr.getMasterStore().classification(), filename, parsedparts));

       populateExternalClassifications(ret, parsedparts);
       return ret;
    }

    @Override
    public TemplateDetails updateTemplateDetails(TemplateDetails details) {
        return BayesModel.updateTemplateDetails(mgr.getMasterStore().templates(), details);
    }

    @Override
    public List<TemplateDetails> getAllTemplatesExceptUnknown() {
        return mgr.getMasterStore().templates().getAllTemplatesExceptUnknown();
    }

    @Override
    public Optional<TemplateDetails> getTrainingData(String classname) {
        return BayesModel.getTrainingData(mgr.getMasterStore().templates(), classname);
    }

    @Override
    public boolean deleteClassification(String classname) {
        // The master store is fetched once, so the delete and the following store() call act on
        // the same object; store() runs even when nothing was deleted.
        StoreManager.WorkingStores store = mgr.getMasterStore();
        
        boolean deleted = BayesModel.deleteTemplate(store, classname);
        store.store();
        return deleted;
    }
    
    private void populateExternalClassifications(ClassificationResult ret, ParseResult parsedparts)    {
        // Each classifier name is visited in turn; a disabled one is skipped and a null result
        // adds nothing, so the result lists only the classifiers that found a match.
        for(ClassifierName name: ClassifierName.values())        {
            if (externalClassification.isEnabled(name))          {
               IExternalClassifier classifier = externalClassification.getClassifierbyName(name);
               ExternalClassification found = classifier.classify(parsedparts);
               if (found != null)
                   ret.addExternalClassification(name, found);
            }
        }
    }

}
