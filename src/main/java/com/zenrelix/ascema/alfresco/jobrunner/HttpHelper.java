/*
 * Wraps a pooled Apache HttpClient for calls to the Alfresco REST service, which it authenticates
 * by appending an alf_ticket query parameter taken from a RestAuth login. The constructor logs in
 * first and throws NotLoggedInException on failure, so a new instance always has a client. After
 * close() isOK is false, and every request throws NotLoggedInException inside execute. Each run*
 * method goes through execute, which adds the ticket, retries once after a new login on a 401, and
 * returns null for any non-2xx status. The run* methods turn that null into an empty string or an
 * empty map.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.commons.impl.json.parser.ContainerFactory;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParseException;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class HttpHelper {
    private static final Logger LOG = Logger.getLogger(HttpHelper.class.getName());
    
    /**
     * Assigned only in the constructor and shared by every request made through httpClient.
     */
    private PoolingHttpClientConnectionManager connPool;
    /**
     * A null value means closed. isOK and execute rely on this field.
     */
    private CloseableHttpClient httpClient=null;
    /**
     * Supplies the host and the current ticket, and is asked to log in again when the server
     * answers 401.
     */
    private RestAuth        authMonitor;
    /**
     * Makes the JSON parser build LinkedHashMap objects, so object keys keep their document order,
     * and ArrayList arrays.
     */
    protected static final ContainerFactory SIMPLE_CONTAINER_FACTORY = new ContainerFactory() {
        @Override
        public Map<String, Object> createObjectContainer() {
            return new LinkedHashMap<String, Object>();
        }

        @Override
        public List<Object> creatArrayContainer() {
            return new ArrayList<Object>();
        }
    };  

    public boolean isOK() {
        return httpClient != null;
    }

    public void close() {
        try {
            if (httpClient != null) {
                httpClient.close();
                httpClient = null;
            }
        } catch (IOException ex) {
            Logger.getLogger(HttpHelper.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * The login runs before the connection pool is built, so a failed login throws without
     * creating a client.
     */
    public HttpHelper() throws NotLoggedInException {
        RestAuth restAuth = new RestAuth();
        if (!restAuth.login()) {
            LOG.log(Level.WARNING, "Failed to login to rest service {0}",
                    restAuth.getLastMessage());
            throw new NotLoggedInException();
        }
        authMonitor = restAuth;

        connPool = new PoolingHttpClientConnectionManager();
        httpClient = HttpClients.custom()
                .setConnectionManager(connPool)
                .build();
    }
    public String   getHost() {
        return authMonitor.getHost();
    }

    /**
     * The ticket is read on every request, so a retry after login() in execute picks up the new
     * ticket.
     */
    private String  getTicketPart() {
        return ("alf_ticket=" + authMonitor.getTicket());
    }

    private CloseableHttpResponse  execute(HttpUriRequestBase base, String separator, boolean finalGo) 
            throws NotLoggedInException {
        try {
            if (!isOK()) {
                throw new NotLoggedInException();
            }
            
            // The original URI is kept so the retry can restore it before it appends a fresh
            // ticket. Without that reset the retried URL would carry two alf_ticket parameters.
            // Example: ".../api/x" with separator "?" becomes ".../api/x?alf_ticket=T".
            URI oldURI = base.getUri();
            String url = oldURI.toString() + separator + getTicketPart();
            base.setUri(new URI(url));
            CloseableHttpResponse response = httpClient.execute(base);
            // The first 401 closes the response, logs in again (its result is not checked) and
            // recurses with finalGo set to true. A second 401 falls through to isValid, which
            // fails, so the body is logged and null is returned.
            if (response.getCode() == 401) {
                if (finalGo == false) {
                    LOG.log(Level.WARNING, "401 returned by alfresco - try again");
                    response.close();
                    authMonitor.login();
                    base.setUri(oldURI);
                    return execute(base, separator, true);
                } else {
                    LOG.log(Level.WARNING, "401 again returned by alfresco - giving up");
                }
            }
            if (isValid(response)) {
                return response;
            }
            LOG.log(Level.WARNING, "Failed to execute {0}  {1}", new Object[]{oldURI, EntityUtils.toString(response.getEntity())});
        } catch (URISyntaxException | IOException ex) {
            LOG.log(Level.WARNING, null, ex);
        } catch (ParseException ex) {
            Logger.getLogger(HttpHelper.class.getName()).log(Level.WARNING, null, ex);
        }
        // Null is returned for every failure path, including a non-2xx status, a bad URI and an
        // I/O error.
        return null;
    }

    /**
     * This method never throws: a missing login, an I/O failure or a JSON body that is not an
     * object all give an empty map. The try-with-resources block accepts a null response.
     */
    public Map<String, Object>  runGetCommandAndParse(String url, String separator) {
        HttpGet get = new HttpGet(url);
        try (CloseableHttpResponse response = execute(get, separator, false)) {
            if (response != null) {
                return parse(response);
            }
        } catch (IOException ex) {
            Logger.getLogger(HttpHelper.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NotLoggedInException ex) {
            Logger.getLogger(HttpHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Collections.emptyMap();
    }

    /**
     * An empty string is returned for a failure, which callers cannot tell apart from an empty
     * response body.
     */
    public String runPostCommand(final String url, String separator, final HttpEntity ent) 
            throws NotLoggedInException {
        HttpPost post = new HttpPost(url);
        post.setEntity(ent);
        
        try (CloseableHttpResponse response = execute(post, separator, false)) {
            if (response != null) {
                return EntityUtils.toString(response.getEntity());
            }
        } catch (IOException | ParseException ex) {
            Logger.getLogger(HttpHelper.class.getName()).log(Level.WARNING, null, ex);
        }
        return "";
    }

    public String runDeleteCommand(final String url, String separator) throws NotLoggedInException {
        HttpDelete del = new HttpDelete(url);
        try (CloseableHttpResponse response = execute(del, separator, false)) {
            if (response != null) {
                // A response without an entity, such as one with status 204, also gives an empty
                // string.
                if (response.getEntity() != null) {
                    return EntityUtils.toString(response.getEntity());
                }
            }
        } catch (IOException | ParseException ex) {
            Logger.getLogger(HttpHelper.class.getName()).log(Level.WARNING, null, ex);
        }
        return "";
    }

    public String runGetCommand(final String url, String separator) throws NotLoggedInException {
        HttpGet get = new HttpGet(url);
        try (CloseableHttpResponse response = execute(get, separator, false)) {
            if (response != null) {
                return EntityUtils.toString(response.getEntity());
            }
        } catch (IOException | ParseException ex) {
            Logger.getLogger(HttpHelper.class.getName()).log(Level.WARNING, null, ex);
        }
        return ("");
    }

    /**
     * Success is any status from 200 to 299 inclusive.
     */
    public static boolean isValid(CloseableHttpResponse resp) {
        int status = resp.getCode();
        return ((status >= 200) && (status <= 299));
    }

    /**
     * The cast is unchecked. A top-level JSON array or value, or a read or parse error, is logged
     * and gives an empty map.
     */
    private Map<String, Object> parse(CloseableHttpResponse response) {
        JSONParser parser = new JSONParser();

        try (InputStreamReader reader = new InputStreamReader(response.getEntity().getContent())) {
            Object obj = parser.parse(reader, SIMPLE_CONTAINER_FACTORY);
            if (obj instanceof Map) {
                return (Map<String, Object>) obj;
            } else {
                LOG.log(Level.WARNING, "Object not instance of map?? {0}", obj);
            }
        } catch (IOException | UnsupportedOperationException | JSONParseException ex) {
            LOG.log(Level.WARNING, null, ex);
        }
        return (Collections.emptyMap());
    }
}
