/*
 * Wraps one Directory user or group so a UI cell can read id, display name and email without
 * checking the kind first; each constructor sets the other reference to null.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.google.api.services.directory.model.Group;
import com.google.api.services.directory.model.User;

/**
 * either a user or group for displaying in the ui as a single cell
 */
public class UserOrGroup {

  private final User user; // google

  private final Group group; //google
  
  private final boolean isUser;

  public UserOrGroup(User user) {
    this.user = user;
    this.group = null;
    isUser = true;
  }

  public UserOrGroup(Group group) {
    this.user = null;
    this.group = group;
    isUser = false;
  }

  public User getUser() {
    return user;
  }

  public Group getGroup() {
    return group;
  }

  public boolean isIsUser() {
    return isUser;
  }

  /**
   * The user is checked first; the empty-string fallback is reached only when the object given to
   * the constructor was null.
   */
  public String getId() {
    if (user != null) {
      return user.getId();
    }
    if (group != null) {
      return group.getId();
    }
    return "";
  }

  public String getDisplayName() {
    if (user != null) {
      // A user's display name is the full name from its name object, which must be present; a
      // group's is its name.
      return user.getName().getFullName();
    }
    if (group != null) {
      return group.getName();
    }
    return "";
  }

  public String getEmail() {
    if (user != null) {
      return user.getPrimaryEmail();
    }
    if (group != null) {
      return group.getEmail();
    }
    return "";
  }
  
}
