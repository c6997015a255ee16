/*
 * Names the four content kinds the wrappers report through getContentType; each constant's
 * toString returns a lower-case label, with BLOG as "blogpost".
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

public enum ContentType {
  PAGE() {
    @Override
    public String toString() {
      return "page";
    }
  },
  BLOG() {    
    @Override
    public String toString() {
      return "blogpost";
    }
  },
  COMMENT() {
    @Override
    public String toString() {
      return "comment";
    }
  },
  ATTACHMENT() {
        @Override
    public String toString() {
      return "attachment";
    }
  }  
}
