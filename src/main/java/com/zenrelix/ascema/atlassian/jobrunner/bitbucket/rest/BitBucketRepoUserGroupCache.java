/*
 * Caches Bitbucket data fetched over REST in two static Guava caches shared across the JVM: the
 * repository set of each server and the user permissions of each repository. Entries expire after
 * write, using timeouts read from the settings file once when the class loads. On a miss the
 * loader pages through REST results via getMore until no further page is returned. A checked
 * loader failure is logged and an empty result is returned instead of being cached.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketUser;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepoPermission;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.UserCollection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class BitBucketRepoUserGroupCache {

    private static final Logger LOG = Logger.getLogger(BitBucketRepoUserGroupCache.class.getName());
    
    private static final Cache<String, Set<BitbucketRepo>> repoCache;
    /**
     * Keyed by repository full name; each value pairs a comma-joined admin email list with the set
     * of user permissions.
     */
    private static final Cache<String, RepoPermissions> premissionCache;

    
    static {
      // Timeouts are read once here, so later changes to these settings do not affect the caches
      // for the life of the class.
      var settings = SettingsFile.getInstance();
      
      repoCache =
            CacheBuilder.newBuilder()
                        .expireAfterWrite(settings.getCacheTimeoutMinutesTopLevel(), TimeUnit.MINUTES)
                        .build();

      premissionCache =
            CacheBuilder.newBuilder()
                        .expireAfterWrite(settings.getCacheTimeoutMinutesPermissions(), TimeUnit.MINUTES)
                        .build();
    }
    
    public static void clearCaches() {
      LOG.info("Clear BitBucketRepoCache");

      // Only the repository cache is invalidated; permission entries remain until their own
      // timeout expires.
      repoCache.invalidateAll();
    }
    
    public static Set<BitbucketRepo> getAllRepositories(BitBucketRest rest) {
      try {
            // One key per server holds every repository of that server.
            return repoCache.get("BOB:" + rest.getServerUrl(), () -> {
                Set<BitbucketRepo> ret = new HashSet<>();

                // An absent result yields an empty set, which is cached like any other value until
                // it expires.
                Optional<RepositoryCollection> optRepos = rest.getAllRepositories();

                if (optRepos.isPresent()) {
                    RepositoryCollection repositoryCollection = optRepos.get();
                    for (BitbucketRepository repo : repositoryCollection.getRepositories()) {
                        ret.add(repo.toBitbucketRepo(rest.getServerUrl()));
                    }
                }
                return ret;
            });
        } catch (ExecutionException ex) {
            // Guava wraps checked loader exceptions in ExecutionException and stores nothing for a
            // failed load, so the next call runs the loader again.
            Logger.getLogger(BitBucketRepoUserGroupCache.class.getName()).log(Level.WARNING, null, ex);
        }
        
        return Collections.emptySet();
    }

    public static RepoPermissions getPermissionsForRepo(BitbucketRepository repo, BitBucketRest rest) {
        try {
            // The REST paging below runs only on a miss or after expiry.
            return premissionCache.get(repo.getFullName(), () -> {
                Set<FilePermission> ret = new HashSet<>();
                var emails = new HashSet<String>();
                
                if (rest.isOnPrem()) {
                    var onPremRest = (BitBucketRestOnPrem)rest;
                    // On-prem first pages through users holding REPO_ADMIN, adding each as a
                    // permission and collecting their emails as admins.
                    Optional<UserCollection> opt = onPremRest.getUsersForRepositoryWithPermission(repo, RepoPermission.REPO_ADMIN);
                     while (opt.isPresent()) {
                        UserCollection col = opt.get();

                        for (BitbucketUser u : col.getUsers()) {
                            ret.add(FilePermission.newUser(u.getEmailAddress(), u.getDisplayName(), u.getId()));
                            emails.add(u.getEmailAddress());
                        }
                        
                        opt = rest.getMore(col);
                     }
                     
                     // Then pages through all users of the repository; these add permissions but
                     // not emails, so the email list holds admins only.
                     opt = rest.getUsersForRepository(repo);

                     while (opt.isPresent()) {
                        UserCollection col = opt.get();

                        for (BitbucketUser u : col.getUsers()) 
                            ret.add(FilePermission.newUser(u.getEmailAddress(), u.getDisplayName(), u.getId()));

                        opt = rest.getMore(col);
                     }
                     
                } else {
                    Optional<UserCollection> opt = rest.getUsersForRepository(repo);

                    while (opt.isPresent()) {
                        UserCollection col = opt.get();

                        for (BitbucketUser u : col.getUsers()) {
                            // Cloud users are identified by account id rather than getId, and an
                            // email is collected only when cloudIsAdminUser is true.
                            ret.add(FilePermission.newUser(u.getEmailAddress(), u.getDisplayName(), u.getAccountId()));
                            if (u.cloudIsAdminUser()) {
                                emails.add(u.getEmailAddress());
                            }
                        }
                        
                        opt = rest.getMore(col);
                    }
                }
                // Emails come from a HashSet, so duplicates are removed and the joined order is
                // not fixed; two admins give two emails joined by one comma, none give an empty
                // string.
                return new RepoPermissions(emails.stream().collect(Collectors.joining(",")), ret);
            });
        } catch (ExecutionException ex) {
            Logger.getLogger(BitBucketRepoUserGroupCache.class.getName()).log(Level.WARNING, null, ex);
        }
        
        // Fallback after a failed load: an empty admin string and no permissions, not stored in
        // the cache.
        return new RepoPermissions("", Collections.emptySet());

    }
}
