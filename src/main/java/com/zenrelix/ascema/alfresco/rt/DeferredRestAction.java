/*
 * Holds a comment, a list of tags and an add-aspect flag, set once by the constructor and read
 * back through getters, with no other logic.
 */
package com.zenrelix.ascema.alfresco.rt;

import java.util.List;

public class DeferredRestAction {

  String comment;
  List<String> tags;
  boolean addAspect;
  public DeferredRestAction(String comment, List<String> tags, boolean addAspect) {
    this.comment = comment;
    this.tags = tags;
    this.addAspect = addAspect;
  }

  public String getComment() {
    return comment;
  }

  public List<String> getTags() {
    return tags;
  }

  public boolean isAddAspect() {
    return addAspect;
  }
}
