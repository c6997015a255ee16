/*
 * Gets an Alfresco login ticket, from credentials passed in or from the ones stored in the
 * SettingsFile singleton. login(CloudCredentials) checks that host, user and password are present.
 * It then sends them as URL-encoded query parameters in a GET to the login endpoint and reads the
 * ticket from the XML reply. The host, ticket and last failure message are kept in fields for the
 * getters, so getTicket and getHost return values only after a login call.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.jcabi.xml.XML;
import com.jcabi.xml.XMLDocument;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Manage ticket-based authorization for Alfresco.
 */
public class RestAuth {

    private static final Logger LOG = Logger.getLogger(RestAuth.class.getName()) ;

    /**
     * Holds the reason for the latest failure, or "" if none was recorded. Each login(cc) call
     * clears it first.
     */
    private String lastMessage = "";
    /**
     * Stays null until a reply contains a ticket node. A failed attempt that finds no ticket
     * leaves the previous value in place.
     */
    private String ticket;
    private String host ;
    
    /**
     * Alternate method to login to the REST api.
     * Uses saved credentials in the settings file.
     * @return true if successful 
     */
    public boolean login() {
        SettingsFile settings = SettingsFile.getInstance() ;
        Optional<CloudCredentials> opt = settings.getCloudCredentials() ;
        // No stored credentials returns false without changing lastMessage.
        if (opt.isEmpty()) {
            LOG.warning("No credentials for alfresco");
            return false ;
        }
        CloudCredentials cc = opt.get() ;
        return login(cc) ;
    }

    /**
     * Log in to the Alfresco REST API and obtain a ticket.
     * @param cc endpoint credentials
     * @return true if successful
     */
    public boolean login(CloudCredentials cc) {

        lastMessage = "";

        // Set before any check, so even a failed login changes what getHost returns.
        host = cc.getHost() ;
        if (host == null || host.isEmpty()) {
            LOG.log(Level.WARNING, "Host not set");
            lastMessage = "No host";
            return false;
        }

        String user = cc.getUser();
        if (user == null || user.isEmpty()) {
            LOG.log(Level.WARNING, "User not set");
            this.lastMessage = "No user";
            return false;
        }

        String pass = cc.getPwd();
        if (pass == null || pass.isEmpty()) {
            LOG.log(Level.WARNING, "password not set");
            this.lastMessage = "No password";
            return false;
        }

        // Encoding keeps '&', '=' or spaces in the credentials from breaking the query; for
        // example "a&b" becomes "a%26b".
        String url = host + "/alfresco/s/api/login?u=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                + "&pw=" + URLEncoder.encode(pass, StandardCharsets.UTF_8) ;
        HttpGet get = new HttpGet(url);

        String res = "";
        
        // A new default client is made for each login, and try-with-resources closes the response.
        // An invalid status records the reason phrase and any exception records its message; both
        // leave res empty, so the method returns false.
        try (CloseableHttpResponse response = HttpClients.createDefault().execute(get)) {
            if (HttpHelper.isValid(response)) {
                res = EntityUtils.toString(response.getEntity());
            } else {
                this.lastMessage = response.getReasonPhrase();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, ex.getMessage());
            this.lastMessage = ex.getLocalizedMessage() ;
        }

        if (res.isEmpty()) {
            return false ;
        }

        XML xml = new XMLDocument(res);
        try {
            // Takes the first ticket text node; if there is none, get(0) throws and the catch
            // below handles it. A ticket without the "TICKET_" prefix is still stored, but the
            // method returns false.
            ticket = xml.xpath("//ticket/text()").get(0);
            return ticket != null && ticket.startsWith("TICKET_");
        } catch (IndexOutOfBoundsException e) {
            LOG.log(Level.WARNING, "", e);
            this.lastMessage = e.getLocalizedMessage() ;
            return false;
        }
    }

    public String getTicket() {
        return ticket;
    }
    
    public String getHost() {
        return host;
    }
      
    public String getLastMessage() {
        return lastMessage ;
    }

}
