package com.zenrelix.ascema.o365.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.graph.beta.serviceclient.GraphServiceClient;
import com.microsoft.graph.core.requests.BaseGraphRequestAdapter;
import com.microsoft.kiota.authentication.AccessTokenProvider;
import com.microsoft.kiota.authentication.AllowedHostsValidator;
import com.microsoft.kiota.authentication.BaseBearerTokenAuthenticationProvider;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the Graph (beta) client for one tenant, authenticated with an application token from the
 * OAuth2 client-credentials grant. The token is fetched once here, so a wrong tenant, id or secret
 * shows as not connected, and fetched again shortly before it expires.
 */
public class GraphServiceClientFac implements AccessTokenProvider {

    private static final Logger LOG = Logger.getLogger(GraphServiceClientFac.class.getName());

    private static final String LOGIN_ROOT = "https://login.microsoftonline.com/";
    private static final String GRAPH_ROOT = "https://graph.microsoft.com/";
    private static final String SCOPE = "https://graph.microsoft.com/.default";

    private final String tokenUrl;
    private final String appId;
    private final String secret;
    private final AllowedHostsValidator hostsValidator;
    /**
     * Each factory has its own client. Connects give up after 30 seconds, while a token request
     * may take up to 60.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    private GraphServiceClient graphClient = null;
    private String token = null;
    /**
     * Starts at the epoch, so any check made before a successful fetch sees the token as expired.
     */
    private Instant tokenExpiry = Instant.EPOCH;
    private String lastErrorMessage = "";

    /**
     * @param tenant the tenant id, or a URL ending in the tenant id (e.g. http://127.0.0.1:8080/tenant)
     * whose root then serves both the token endpoint and Graph
     */
    public GraphServiceClientFac(String tenant, String appId, String secret) {
        this.appId = appId;
        this.secret = secret;
        boolean isUrl = tenant.startsWith("http://") || tenant.startsWith("https://");
        this.tokenUrl = (isUrl ? tenant : LOGIN_ROOT + tenant) + "/oauth2/v2.0/token";
        String graphRoot = isUrl ? URI.create(tenant).resolve("/").toString() : GRAPH_ROOT;
        // Only requests to the Graph host are given the token; any other host gets an empty one.
        this.hostsValidator = new AllowedHostsValidator(URI.create(graphRoot).getHost());
        // If the first fetch fails, graphClient stays null, so isConnected is false and
        // getLastErrorMessage says why.
        if (fetchToken()) {
            BaseBearerTokenAuthenticationProvider auth = new BaseBearerTokenAuthenticationProvider(this);
            // A given host's base URL is set on the adapter before the client is built, since the
            // client copies it into its path parameters when constructed; else the library's own.
            graphClient = isUrl ? new GraphServiceClient(new BaseGraphRequestAdapter(auth, graphRoot + "beta"))
                    : new GraphServiceClient(auth);
        }
    }

    public GraphServiceClient getGraphServiceClient() {
        return graphClient;
    }

    public boolean isConnected() {
        return graphClient != null;
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    @Override
    public synchronized String getAuthorizationToken(URI uri, Map<String, Object> additionalAuthenticationContext) {
        if (!hostsValidator.isUrlHostValid(uri)) {
            return "";
        }
        // Renewed a minute before expiry so a request never carries a token that lapses in flight.
        if (Instant.now().isAfter(tokenExpiry.minusSeconds(60))) {
            // A failed refresh keeps the previous token and expiry, so every later call retries
            // until a fetch succeeds.
            fetchToken();
        }
        return token == null ? "" : token;
    }

    @Override
    public AllowedHostsValidator getAllowedHostsValidator() {
        return hostsValidator;
    }

    private synchronized boolean fetchToken() {
        // Values are URL-encoded so a secret holding & or + can't split or alter the form.
        String form = "grant_type=client_credentials"
                + "&client_id=" + URLEncoder.encode(appId, StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8)
                + "&scope=" + URLEncoder.encode(SCOPE, StandardCharsets.UTF_8);
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(tokenUrl))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // A body that is not JSON throws here and lands in the catch below.
            JsonNode json = new ObjectMapper().readTree(resp.body());
            if (resp.statusCode() != 200 || !json.hasNonNull("access_token")) {
                // The service explains a refused grant in error_description.
                lastErrorMessage = json.has("error_description") ? json.get("error_description").asText()
                        : "Token request failed with status " + resp.statusCode();
                LOG.log(Level.WARNING, "Failed to get o365 token {0}", lastErrorMessage);
                return false;
            }
            token = json.get("access_token").asText();
            // expires_in defaults to 3600 when missing. For example, a value of 3599 makes the
            // token renew 3539 seconds after this fetch.
            tokenExpiry = Instant.now().plusSeconds(json.path("expires_in").asLong(3600));
            lastErrorMessage = "";
            return true;
        } catch (IOException | IllegalArgumentException ex) {
            // Some exceptions carry no message, so toString supplies at least the class name.
            lastErrorMessage = ex.getLocalizedMessage() == null ? ex.toString() : ex.getLocalizedMessage();
            LOG.log(Level.WARNING, "Failed to get o365 token {0}", lastErrorMessage);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for the caller. Nothing is logged.
            Thread.currentThread().interrupt();
            lastErrorMessage = "Interrupted";
        }
        return false;
    }
}
