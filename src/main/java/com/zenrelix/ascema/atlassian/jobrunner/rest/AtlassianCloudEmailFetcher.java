package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the emails of Atlassian Cloud accounts from the site named in the stored Atlassian
 * credentials, through the public REST API v3: the user list (users/search) gives every account
 * and the emails the site shows; user/email and user/email/bulk give the others where the site
 * allows it (Atlassian grants those to connect apps). Calls use the connect app timeout.
 */
public class AtlassianCloudEmailFetcher {

    private static final Logger LOG = Logger.getLogger(AtlassianCloudEmailFetcher.class.getName());

    private static final String CONTEXT = "/rest/api/3";
    /**
     * maxResults of each users/search page. A page shorter than this ends the listing.
     */
    private static final int PAGE_SIZE = 1000;
    /**
     * Account ids sent in one user/email/bulk call.
     */
    private static final int BULK_SIZE = 50;

    //accountId and email address
    private final Map<String, String> stored = new ConcurrentHashMap<>();
    //every account id seen at the last sync
    private final Set<String> accountIds = ConcurrentHashMap.newKeySet();

    /**
     * Reads every account of the site and keeps the emails that the list shows.
     */
    public void sync() {
        // Only the id set is replaced, and emails already in stored stay. When the first page
        // fails, the set ends up empty.
        accountIds.clear();
        accountIds.addAll(listAccounts());
    }

    /**
     * Fetches, in bulk, the emails of the accounts seen at the last sync that have none stored.
     */
    public void fetchAll() {
        // Taken once, before any batch is sent, so emails stored by earlier batches don't change
        // which ids go out.
        Set<String> missing = accountIds.stream().filter(id -> !stored.containsKey(id)).collect(Collectors.toSet());
        StringBuilder query = new StringBuilder();
        int n = 0;
        for (String id : missing) {
            // Repeated, URL-encoded accountId parameters, e.g. "accountId=a&accountId=b". The
            // first one gets no leading "&".
            query.append(n == 0 ? "" : "&").append("accountId=").append(encode(id));
            n++;
            // Send a full batch and start a new query. For example, 120 missing ids go out as 50,
            // then 50, then 20 below.
            if (n == BULK_SIZE) {
                fetchBulk(query.toString());
                query.setLength(0);
                n = 0;
            }
        }
        // The last, partial batch. Nothing is sent when no id is missing.
        if (n > 0) {
            fetchBulk(query.toString());
        }
    }

    /**
     * The email of one account; null when the site gave no answer.
     */
    public String fetchEmailForAccountId(String accountId) {
        Optional<String> json = get(CONTEXT + "/user/email?accountId=" + encode(accountId));
        if (json.isEmpty()) {
            return null;
        }
        try {
            // An answer without "email" is stored as an empty string, so the account counts as
            // known and fetchAll skips it.
            String email = new JSONObject(json.get()).optString("email", "");
            stored.put(accountId, email);
            return email;
        } catch (JSONException ex) {
            LOG.log(Level.WARNING, "Bad email answer {0}", ex.getMessage());
            return null;
        }
    }

    /**
     * Empty only for an account the site never answered for. An empty string means it answered
     * without an address.
     */
    public Optional<String> getStoredEmailForAccountId(String accountId) {
        return Optional.ofNullable(stored.get(accountId));
    }

    public void clearStored() {
        stored.clear();
        accountIds.clear();
    }

    /**
     * True when the site now lists accounts that the last sync did not see, or no longer lists
     * some; the new list is kept.
     */
    public boolean remoteIsDirty() {
        // A listing cut short by a failed page also differs from the kept set and replaces it.
        Set<String> now = listAccounts();
        if (now.equals(accountIds)) {
            return false;
        }
        accountIds.clear();
        accountIds.addAll(now);
        return true;
    }

    private Set<String> listAccounts() {
        Set<String> ret = new HashSet<>();
        int startAt = 0;
        while (true) {
            Optional<String> json = get(CONTEXT + "/users/search?startAt=" + startAt + "&maxResults=" + PAGE_SIZE);
            if (json.isEmpty()) {
                break;
            }
            JSONArray arr;
            try {
                arr = new JSONArray(json.get());
            } catch (JSONException ex) {
                LOG.log(Level.WARNING, "Bad user list {0}", ex.getMessage());
                break;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject u = arr.getJSONObject(i);
                // apps and customers have no mailbox of the organisation
                if (!"atlassian".equals(u.optString("accountType", "atlassian"))) {
                    continue;
                }
                String id = u.optString("accountId");
                ret.add(id);
                String email = u.optString("emailAddress", "");
                if (!email.isEmpty()) {
                    // An address from the list overwrites any stored one. An empty field leaves
                    // the stored value as it is.
                    stored.put(id, email);
                }
            }
            // A full page asks for the next at startAt plus its length, i.e. 0, 1000, 2000.
            if (arr.length() < PAGE_SIZE) {
                break;
            }
            startAt += arr.length();
        }
        return ret;
    }

    private void fetchBulk(String query) {
        Optional<String> json = get(CONTEXT + "/user/email/bulk?" + query);
        if (json.isEmpty()) {
            return;
        }
        try {
            JSONArray arr = new JSONArray(json.get());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Every entry is stored, as an empty string when it has no email, so these
                // accounts are not asked for again.
                stored.put(o.optString("accountId"), o.optString("email", ""));
            }
        } catch (JSONException ex) {
            LOG.log(Level.WARNING, "Bad bulk email answer {0}", ex.getMessage());
        }
    }

    /**
     * GET on the stored Atlassian site; empty without credentials or on any answer but 200.
     */
    private Optional<String> get(String path) {
        // Credentials are read on every call, so a change of settings applies to the next request.
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        if (opt.isEmpty() || !opt.get().getType().equals(DeviceType.ATLASSIAN)) {
            return Optional.empty();
        }
        CloudCredentials cc = opt.get();
        String host = cc.getHost().endsWith("/") ? cc.getHost().substring(0, cc.getHost().length() - 1) : cc.getHost();
        // A bearer token from the password field when the credentials say so, else basic auth with
        // user and password.
        IAtlassianAuthToken token = cc.areUsingBearerToken()
                ? new PersonalAccessToken(cc.getPwd())
                : new BasicAuthAtlassianToken(cc.getUser(), cc.getPwd());
        HttpGet req = new HttpGet(host + path);
        token.addAuthHeader(req);
        req.setHeader("Accept", "application/json");
        try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(ConnectionManagers.getConnectAppManager()).build();
                CloseableHttpResponse response = client.execute(req)) {
            // The body is read for every status, before the response and client close at the end
            // of the try.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            if (response.getCode() != 200) {
                LOG.log(Level.INFO, "Email fetch {0} answered {1}", new Object[]{path, response.getCode()});
                return Optional.empty();
            }
            return Optional.of(body);
        } catch (IOException | ParseException ex) {
            LOG.log(Level.WARNING, "Email fetch failed {0}", ex.getMessage());
        }
        // Reached only after an IO or parse failure, which has been logged.
        return Optional.empty();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
