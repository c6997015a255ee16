/*
 * Reads users and groups from the Google Directory API for one domain and converts them to
 * CloudUser and CloudGroup values. The domain is fixed at construction, taken from the stored
 * cloud credentials' host or passed in directly, and every list call and conversion uses it.
 * Callers first get a Directory client from getDirectoryService, which is empty when no admin
 * service-account credentials are stored, and pass it to the list, get and convert methods.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudGroup;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudUser;
import com.google.api.services.directory.Directory;
import com.google.api.services.directory.model.Group;
import com.google.api.services.directory.model.Groups;
import com.google.api.services.directory.model.User;
import com.google.api.services.directory.model.Users;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserGroupGetter {
  
  private static final Logger LOG = Logger.getLogger(UserGroupGetter.class.getName());

  /**
   * Empty string when no cloud credentials are stored; list calls then send that empty domain.
   */
  private final String serviceDomain;

  public UserGroupGetter() {

    Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
    if (opt.isPresent()) {
      this.serviceDomain = opt.get().getHost();
    } else {
      LOG.warning("no google credentisls");
      this.serviceDomain = "";
    }
    LOG.log(Level.INFO, "google domain {0}", serviceDomain);
  }

  public UserGroupGetter(String serviceDomain) {
    this.serviceDomain = serviceDomain;
  }

  public Optional<Directory> getDirectoryService() {

    Optional<ServiceAccountCredentials> credsOpt = GoogleCredentialsFactory.getStoredCredentailsForAdmin();
    if (credsOpt.isEmpty()) {
      LOG.log(Level.WARNING, "No credentials for google");
      return Optional.empty();
    }

    Directory directoryService = ServiceFactory.getInstance().getDirectoryServiceFromCredentials(credsOpt.get());

    return Optional.of(directoryService);
  }

  public List<User> getUsers(Directory directoryService) throws IOException {
    List<User> ret = new ArrayList<>();
    // Pages are read until the next-page token is null or empty; each page's token is set on the
    // same request object before the next execute.
    Directory.Users.List request = directoryService.users().list()
            .setDomain(serviceDomain);

    do {
      try {
        Users currentPage = request.execute();
        if (currentPage.getUsers() != null) {
          ret.addAll(currentPage.getUsers());
        }
        request.setPageToken(currentPage.getNextPageToken());
      } catch (IOException e) {
        LOG.log(Level.WARNING, e.getMessage());
        request.setPageToken(null);
      }
    } while (request.getPageToken() != null
            && request.getPageToken().length() > 0);

    return ret;
  }

  public Optional<User> getUser(Directory directoryService, String id) throws IOException {
    Directory.Users.Get  req = directoryService.users().get(id);
    // A missing id surfaces as an exception from execute rather than as an empty Optional.
    com.google.api.services.directory.model.User ret = req.execute();
    if (ret != null) {
      return Optional.of(ret);
    }
    return Optional.empty();
  }

  public List<Group> getGroups(Directory directoryService) throws IOException {
    List<Group> ret = new ArrayList<>();
    Directory.Groups.List request = directoryService.groups().list()
            .setDomain(serviceDomain);

    do {
      // An IOException here propagates, and groups gathered from earlier pages are lost.
      Groups currentPage = request.execute();
      if (currentPage.getGroups() != null) {
        ret.addAll(currentPage.getGroups());
      }
      request.setPageToken(currentPage.getNextPageToken());
    } while (request.getPageToken() != null
            && request.getPageToken().length() > 0);

    return ret;
  }

  public Optional<Group> getGroup(Directory directoryService, String id) throws IOException {
    Directory.Groups.Get req = directoryService.groups().get(id);
    Group ggroup = req.execute();
    if (ggroup != null) {
      return Optional.of(ggroup);
    }
    return Optional.empty();
  }
  
  
  public CloudUser toCloudUser(User u) {
    // The full name comes from the user's name object, which must be present; the domain attached
    // is this getter's own, not one read from the user.
    return new CloudUser(u.getName().getFullName(), u.getPrimaryEmail(), u.getId(), serviceDomain);

  }

  public CloudGroup toCloudGroup(Group g) {
    // As with users, the attached domain is the getter's configured one.
    return new CloudGroup(g.getName(), g.getEmail(), g.getId(), serviceDomain);

  }


}
