/*
 * Wraps Apache HttpClient 5 calls (GET, PUT, POST, DELETE and a binary GET) against one Atlassian
 * base URL and turns HTTP status codes and connection failures into this package's exceptions or
 * into empty results. Each request method first calls addRequestHeaders, which adds the token's
 * auth header and JSON headers, then executes the request on the shared client, then calls the
 * addResponseCookies hook. Cookies persist across calls because every request goes through one
 * client and its cookie store. Only executeGet retries, on 500 and 429, with a growing sleep
 * between attempts. Callers must call close when done, which releases the client.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.NotFoundException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpPut;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * A base class for accessing atlassian APIs.
 */
public class RestBase implements AutoCloseable
{
    private static final Logger LOG = Logger.getLogger(RestBase.class.getName());
    
    /**
     * Retry caps read once from SettingsFile in the constructor and compared against the 1-based
     * attempt number in executeGet.
     */
    private final int               retries500;
    private final int               retries429;
    /**
     * Used only by addRequestHeaders, so every request that goes through that method carries this
     * token's credentials.
     */
    private final IAtlassianAuthToken authToken;
    
    /**
     * Kept without one trailing slash, and used by isSameOrigin to decide whether a redirect
     * target may still receive the auth header.
     */
    protected      String           baseUrl;
    /**
     * Given to the client as its default cookie store, so cookies set by any response are sent on
     * later requests from this instance.
     */
    final BasicCookieStore cookieStore = new BasicCookieStore();
    private final CloseableHttpClient httpClient;
    
    /**
     * The host should look like:
     * https://your-confluence-server.example.com/wiki
     * A trailing slash is removed.
     * @param host the base URL of the server
     * @param token the token used to authenticate requests
     */
    public RestBase(String host, IAtlassianAuthToken token)
    {
        this.authToken = token;
        if (host.endsWith("/"))
            this.baseUrl = host.substring(0, host.length()-1);
        else
            this.baseUrl = host;
        // The "relaxed" cookie spec makes the client accept cookies that a stricter spec might
        // reject.
        this.httpClient = HttpClientBuilder.create().setConnectionManager(ConnectionManagers.getNormalManager())
                .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec("relaxed").build())
                .setDefaultCookieStore(cookieStore)
                .build();
        
        // Retry limits are fixed for the life of this instance; later changes to the settings file
        // do not reach it.
        SettingsFile settings = SettingsFile.getInstance();
        this.retries429 = settings.getMaxRetries429();
        this.retries500 = settings.getMaxRetries500();
    }
    
    @Override 
    public void close()
    {
        
        try
        {
            // Each client owns the pool getNormalManager() built for it, so closing the client
            // shuts that pool down too.
            this.httpClient.close();
        }
        catch (IOException ex)
        {
            // A failure to close is only logged, so close never throws.
            Logger.getLogger(RestBase.class.getName()).log(Level.WARNING, null, ex);
        }
    }
    
    public String getHost()
    {
        return baseUrl;
    }
    
    protected String executeGet(String url) throws NotFoundException, NoAtlassianConnectionException, FiveHundredException
    {
        // Starts the attempt counter at 1, which the retry checks in the two-argument overload
        // rely on.
        return executeGet(url, 1);
    }
    
    /**
     * Execute a URL which expects a JSON response
     * 
     * @param url ie. https://your-confluence-server.example.com/wiki/rest/api/search?cql=siteSearch~"cowboy"
     * @param tries the number of the current attempt, starting at 1
     * @throws NotFoundException if the resource does not exist
     * @throws NoAtlassianConnectionException if the host can't be reached
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException if the server keeps returning 500
     * @return the JSON response
     * 
     */
    protected String executeGet(String url, int tries) throws NotFoundException, NoAtlassianConnectionException, FiveHundredException
    {
        HttpGet req = new HttpGet(url);
        addRequestHeaders(req);
        try (CloseableHttpResponse response = httpClient.execute(req))
        {
            addResponseCookies(response);
            // The denied-login header is only logged; processing continues with the status code as
            // usual.
            Header anyErr = response.getFirstHeader("X-Seraph-LoginReason");
            if (anyErr != null && anyErr.getValue().equals("AUTHENTICATION_DENIED"))
            {
                LOG.warning("API asked for CAPTCHA");
            }
            // The body is read for every status, but it is returned only when the status is 200.
            String ret = EntityUtils.toString(response.getEntity());
            if (response.getCode() != 200)
            {
                LOG.log(Level.WARNING, "Error at: {0} {1} {2}", new Object[]{url, response.getCode(), response.getReasonPhrase()});
            }
            if (response.getCode() == 500)
            {
                // An attempt is retried while tries is at most retries500. With retries500 = 3,
                // attempts 1 to 3 each sleep and retry, and a fourth 500 throws, for four requests
                // in all. With retries500 = 0, the first 500 throws.
                if (tries > retries500)
                {
                    LOG.log(Level.INFO, "Too many retries - giving up");
                    throw new FiveHundredException("500 error " + response.getReasonPhrase());
                }
                LOG.log(Level.INFO, "500 response, try {0} of {1}", new Object[]{tries, retries500});
                // The wait grows linearly with the attempt number. On attempt 2 the base wait is 4
                // s, and jitter of 1000 to 3000 ms makes the whole sleep 5 to 7 s.
                int backoffSeconds = tries * 2;
                 // avoid the stampeding herd ;)
                try
                {
                    int jitter = ThreadLocalRandom.current().nextInt(1000, 3001);
                    Thread.sleep((1000 * backoffSeconds) + jitter);
                }
                catch (InterruptedException ex)
                {
                    Logger.getLogger(RestBase.class.getName()).log(Level.WARNING, null, ex);
                }
                
                // The retry runs inside this try block, so this response is closed only after the
                // nested call returns.
                return executeGet(url, tries + 1);
            }
            if (response.getCode() == 429)
            {
                // When the 429 limit is exhausted the method returns "" instead of throwing, so
                // callers see the same result as any other non-200 status.
                if (tries > retries429)
                {
                    LOG.log(Level.INFO, "Too many retries - giving up");
                    return "";
                }
                LOG.log(Level.INFO, "Rate limit response, try {0} of {1}", new Object[]{tries, retries429});
                int backoffSeconds = tries * 2;
                 // avoid the stampeding herd ;)
                try
                {
                    int jitter = ThreadLocalRandom.current().nextInt(1000, 3001);
                    Thread.sleep((1000 * backoffSeconds) + jitter);
                }
                catch (InterruptedException ex)
                {
                    Logger.getLogger(RestBase.class.getName()).log(Level.WARNING, null, ex);
                }
                return executeGet(url, tries + 1);
            }
            // Checked after the retry branches, so a 404 is never retried.
            if (response.getCode() == 404)
            {
                throw new NotFoundException("Not Found");
            }
            // Any other status, such as 401 or 403, yields "", which callers cannot tell apart
            // from an empty 200 body.
            if (response.getCode() != 200)
                return "";
            return ret;            
        }
        catch (IOException ex)
        {
            // Only these three failure types become NoAtlassianConnectionException; any other
            // IOException is logged and the method returns "".
            if (ex instanceof HttpHostConnectException || 
                ex instanceof NoHttpResponseException ||
                ex instanceof ConnectTimeoutException)
                throw new NoAtlassianConnectionException(ex.getMessage());
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, url, ex);
        }
        catch (ParseException ex)
        {
            Logger.getLogger(RestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return "";
    }

    /**
     * Do a PUT to the given URL, with an empty body
     * 
     * @throws NotFoundException if the resource does not exist
     * @throws NoAtlassianConnectionException if the host can't be reached
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException if the server returns 500
     * @param url the URL to PUT to
     * @return the response with its status
     * 
     */
    protected ResponseJsonWithStatus executePut(String url) throws NotFoundException, NoAtlassianConnectionException, FiveHundredException
    {
        HttpPut req = new HttpPut(url);
        addRequestHeaders(req);
        // Sends a PUT with no entity, through the shared PUT handler.
        return executePut(req);
    }
    
    protected ResponseJsonWithStatus executePutWithPayload(String url, String body) throws NotFoundException, NoAtlassianConnectionException, FiveHundredException
    {
        HttpPut req = new HttpPut(url);
        // The body is encoded as UTF-8, matching the JSON Content-Type that addRequestHeaders sets
        // afterwards.
        StringEntity params = new StringEntity(body, StandardCharsets.UTF_8);
        req.setEntity(params);
        addRequestHeaders(req);
        return executePut(req);
    }
    
    /**
     * Makes a single attempt with no retry, and counts both 200 and 204 as success.
     */
    protected ResponseJsonWithStatus executePut(HttpPut req) throws NotFoundException, NoAtlassianConnectionException, FiveHundredException
    {
        try (CloseableHttpResponse response = httpClient.execute(req))
        {
            addResponseCookies(response);
                
            Header anyErr = response.getFirstHeader("X-Seraph-LoginReason");
            if (anyErr != null && anyErr.getValue().equals("AUTHENTICATION_DENIED"))
            {
                LOG.warning("API asked for CAPTCHA");
            }
            String ret = "";
            int status = response.getCode();
            boolean success = status == 200 || status == 204;
            // A 204 response normally has no entity, so the null check keeps ret as "" in that
            // case.
            if (response.getEntity() != null)
                ret = EntityUtils.toString(response.getEntity());
            if (!success)
            {
                LOG.log(Level.WARNING, "Error at: {0} {1} {2}", new Object[]{req.getPath(), response.getCode(), response.getReasonPhrase()});
            }
            if (response.getCode() == 404)
            {
                throw new NotFoundException("Not Found");
            }
            // A 500 throws here without any retry. Other failing codes come back as a
            // ResponseJsonWithStatus with success false, the real status and any body.
            if (response.getCode() == 500)
            {
                throw new FiveHundredException("500 error " + response.getReasonPhrase());
            }
            return new ResponseJsonWithStatus(success, response.getCode(), ret);
        }
        catch (IOException ex)
        {
            // HttpHostConnectException is not in this list, unlike executeGet, so here it is
            // logged and an error response is returned.
            if (ex instanceof NoHttpResponseException || ex instanceof ConnectTimeoutException)
            {
                throw new NoAtlassianConnectionException(ex.getMessage());
            }
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        catch (ParseException ex)
        {
            Logger.getLogger(RestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        // Reached only after a logged I/O or parse failure.
        return ResponseJsonWithStatus.getErrorResponse();
    }
    
    /**
     * Use to get a binary file from Confluence. Redirects (302/303) are followed.
     * 
     * @param url the URL of the file
     * @return the file contents, or an empty array on failure
     * @throws NoAtlassianConnectionException if the host can't be reached
     * @throws com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException 
     * @throws NotFoundException 
     */
    protected byte[] executeStreamGetWithBasicAuth(String url) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException
    {
        // Always starts with auth headers; they may be dropped on a redirect hop.
        return executeStreamGet(url, true);
    }
    
    private byte[] executeStreamGet(String url, boolean withAuth) throws NoAtlassianConnectionException, FiveHundredException, NotFoundException
    {
        HttpGet req = new HttpGet(url);
        // Without auth, only the JSON headers are set, so no credentials go to a host that differs
        // from baseUrl.
        if (withAuth)
        {
            addRequestHeaders(req);
        }
        else
        {
            req.setHeader("Accept", "application/json");
            req.setHeader("Content-Type", "application/json");
        }
        try (CloseableHttpResponse response = httpClient.execute(req))
        {
            addResponseCookies(response);
            Header anyErr = response.getFirstHeader("X-Seraph-LoginReason");
            if (anyErr != null && anyErr.getValue().equals("AUTHENTICATION_DENIED"))
            {
                LOG.warning("API asked for CAPTCHA");
            }
            // Redirects 302 and 303 are followed here by a new request rather than relying on the
            // client.
            if (response.getCode() == 302 || response.getCode() == 303)
            {
                try
                {
                    Header location = response.getHeader("Location");
                    if (location != null)
                    {
                        String redirect = location.getValue();
                        if (redirect != null && !redirect.isEmpty())
                        {
                            LOG.fine("Redirected when fetching attachment");
                            String target = URI.create(url).resolve(redirect).toString();
                            // Auth is kept only if it was sent on this hop and the target shares
                            // baseUrl's origin. Once dropped, it stays dropped for all later hops.
                            return executeStreamGet(target, withAuth && isSameOrigin(target));
                        }
                    }
                }
                catch (ProtocolException ex)
                {
                    // HttpCore's getHeader throws ProtocolException when the header appears more
                    // than once. After logging, the response falls through to the status checks
                    // below.
                    System.getLogger(RestBase.class.getName()).log(System.Logger.Level.ERROR, ex.getMessage());
                }
            }
            // A redirect without a usable Location reaches this point too. For any status other
            // than 500 or 404, the body bytes are still returned.
            if (response.getCode() != 200)
            {
                LOG.log(Level.WARNING, "Error at: {0} {1} {2}", new Object[]{url, response.getCode(), response.getReasonPhrase()});
            }
            if (response.getCode() == 500)
            {
                throw new FiveHundredException("500 error " + response.getReasonPhrase());
            }
            if (response.getCode() == 404)
            {
                throw new NotFoundException("Not Found");
            }
            HttpEntity entity = response.getEntity();
            // A null entity causes an exception that the Throwable handler logs, and the method
            // then returns the empty array.
            try (InputStream instr = entity.getContent())
            {
                if (instr != null)
                    return ByteStreams.toByteArray(instr);
            }
        }
        catch (NotFoundException | FiveHundredException | NoAtlassianConnectionException ex)
        {
            // Rethrown explicitly so that the catch-all Throwable handler below does not swallow
            // these checked results.
            throw ex;
        }
        catch (IOException ex)
        {
            if (ex instanceof NoHttpResponseException || ex instanceof ConnectTimeoutException)
            {
                throw new NoAtlassianConnectionException(ex.getMessage());
            }
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        catch (Throwable t)
        {
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, t.getMessage());
        }
        
        // Reached after a logged failure or a null stream. Callers get an empty array, not null.
        return new byte[0];        
    }
    
    private boolean isSameOrigin(String url)
    {
        try
        {
            URI target = new URI(url);
            URI base = new URI(baseUrl);
            return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                    && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                    && effectivePort(target) == effectivePort(base);
        }
        catch (URISyntaxException ex)
        {
            return false;
        }
    }
    
    private static int effectivePort(URI uri)
    {
        if (uri.getPort() != -1)
            return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
    
    /**
     * Execute a POST to a given URL, expecting a JSON response
     * 
     * @param url the URL to POST to
     * @param body the request body
     * @return the response with its status
     * @throws NoAtlassianConnectionException if the host can't be reached
     */
    protected ResponseJsonWithStatus executePost(String url, String body) throws NoAtlassianConnectionException
    {
        HttpPost req = new HttpPost(url);
        addRequestHeaders(req);
        StringEntity params = new StringEntity(body, StandardCharsets.UTF_8);
        req.setEntity(params);

        return executePost(req);
    }
    
    /**
     * Execute a POST using a given prepared HttpPost
     * 
     * @param req the prepared request
     * @return the response with its status
     * @throws NoAtlassianConnectionException if the host can't be reached
     */
    protected ResponseJsonWithStatus executePost(HttpPost req) throws NoAtlassianConnectionException
    {
        // Only a status of 200 counts as success, so 201 or 204 are reported as failures with an
        // empty body. No status here throws.
        try (CloseableHttpResponse response = httpClient.execute(req))
        {
            
            addResponseCookies(response);
            // Returns before the denied-login check, so that warning is logged only on 200
            // responses.
            if (response.getCode() != 200)
            {
                LOG.log(Level.WARNING, "Post Error at: {0} - {1}", new Object[]{req.getPath(), response.getReasonPhrase()});
                return new ResponseJsonWithStatus(false, response.getCode(), "");
            }
            Header anyErr = response.getFirstHeader("X-Seraph-LoginReason");
            if (anyErr != null && anyErr.getValue().equals("AUTHENTICATION_DENIED"))
            {
                LOG.warning("API asked for CAPTCHA");
            }            
            String ret = EntityUtils.toString(response.getEntity());
            return new ResponseJsonWithStatus(true, response.getCode(), ret);          
        }
        catch (IOException ex)
        {
            // As in executePut, only these two types become NoAtlassianConnectionException; other
            // I/O errors are logged and produce the error response.
            if (ex instanceof NoHttpResponseException || ex instanceof ConnectTimeoutException)
            {
                throw new NoAtlassianConnectionException(ex.getMessage());
            }
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        catch (ParseException ex)
        {
            Logger.getLogger(RestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        return ResponseJsonWithStatus.getErrorResponse();
    }
    
    /**
     * Execute a DELETE to the given url
     * 
     * @param urlString the URL to delete
     * @return true if the server answered 200 or 204
     * @throws NotFoundException if the resource does not exist
     * @throws NoAtlassianConnectionException if the host can't be reached
     */
    protected boolean executeDelete(String urlString) throws NotFoundException, NoAtlassianConnectionException
    {
        HttpDelete del = new HttpDelete(urlString);    
        addRequestHeaders(del);
        try (CloseableHttpResponse response = httpClient.execute(del))
        {
            addResponseCookies(response);
            Header anyErr = response.getFirstHeader("X-Seraph-LoginReason");
            if (anyErr != null && anyErr.getValue().equals("AUTHENTICATION_DENIED"))
            {
                LOG.warning("API asked for CAPTCHA");
            }          
            int statusCode = response.getCode();
            // As in executePut, both 200 and 204 count as success.
            boolean success = (statusCode == 200 || statusCode == 204);
            if (!success)
            {
                LOG.log(Level.WARNING, "Error at: {0} {1} {2}", new Object[]{urlString, response.getCode(), response.getReasonPhrase()});
            }
            // A 404 throws instead of returning false, so callers can tell a missing resource
            // apart from other failed deletes.
            if (statusCode == 404)
            {
                throw new NotFoundException("Not Found");
            }
            if (!success)
                return false;
            return true;
        }
        catch (IOException ex)
        {
            if (ex instanceof NoHttpResponseException || ex instanceof ConnectTimeoutException)
            {
                throw new NoAtlassianConnectionException(ex.getMessage());
            }
            Logger.getLogger(ConfluenceRestBase.class.getName()).log(Level.WARNING, null, ex);
        }
        // Reached only after a logged I/O failure other than the two connection types above.
        return false;
    }
  
    
    /**
     * Hook for picking up cookies from the HTTP response. Does nothing here; for use by subclasses.
     * 
     * @param response
     */
    protected void addResponseCookies(ClassicHttpResponse response)
    {
    }
   
    
    /**
     * Add the auth header and the JSON Accept and Content-Type headers to the HTTP request.
     * 
     * @param req
     */
    protected void addRequestHeaders(HttpUriRequest req)
    {
        // The token adds its header first. setHeader then replaces any existing Accept or
        // Content-Type value, and these headers are set on bodiless GET and DELETE requests as
        // well.
        authToken.addAuthHeader(req);
        req.setHeader("Accept", "application/json");
        req.setHeader("Content-Type", "application/json");
    }
    
}
