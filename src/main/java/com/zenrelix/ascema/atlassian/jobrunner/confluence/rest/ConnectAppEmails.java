/*
 * Caches lookups from account id to email through an AtlassianCloudEmailFetcher, bulk-loading
 * lazily on the first lookup and fetching a single account on a cache miss. Every public method is
 * synchronized.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.rest;

import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailFetcher;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectAppEmails {

    private final static Logger LOG = Logger.getLogger(ConnectAppEmails.class.getName());

    private final AtlassianCloudEmailFetcher fetcher;
    private boolean initialised;

    public ConnectAppEmails() {
        fetcher = new AtlassianCloudEmailFetcher();
        initialised = false;
    }

    public synchronized Optional<String> getUserEmailFromAccountId(String accountId) {
        if (accountId == null || accountId.isEmpty()) {
            return Optional.empty();
        }

        // The first non-empty lookup syncs and loads all emails; clear resets this so the next
        // lookup does it again.
        if (!initialised) {
            fetcher.sync();
            fetcher.fetchAll();
            initialised = true;
        }

        Optional<String> opt = fetcher.getStoredEmailForAccountId(accountId);

        if (opt.isPresent()) {
            return opt;
        }

        String email = fetcher.fetchEmailForAccountId(accountId);

        // A null fetch gives an empty Optional, while an empty string is logged and still returned
        // as present.
        if (email == null) {
            return Optional.empty();
        }

        if (email.isEmpty()) {
            LOG.log(Level.INFO, "No email for {0}", accountId);
        }

        return Optional.of(email);
    }

    public synchronized void clear() {
        fetcher.clearStored();
        initialised = false;
    }

    public synchronized boolean refresh() {
        // Refetches all only when the remote reports changes, and returns whether it did.
        if (fetcher.remoteIsDirty()) {
            fetcher.fetchAll();
            return true;
        }

        return false;

    }

}
