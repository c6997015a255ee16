/*
 * Looks up external classifiers by name and reads or sets whether each one is enabled.
 */
package com.zenrelix.ascema.endpointclassification;

import com.zenrelix.ascema.endpointclassification.types.ClassifierName;

public interface IExternalClassificationManager {
  IExternalClassifier getClassifierbyName(ClassifierName name);
  
  Boolean isEnabled(ClassifierName name);
  void setEnabled(ClassifierName name, Boolean enabled);
}
