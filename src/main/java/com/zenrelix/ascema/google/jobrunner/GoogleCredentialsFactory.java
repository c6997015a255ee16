/*
 * Builds Google service-account credentials from the key stored in the settings file,
 * impersonating the configured admin with a fixed set of admin scopes. Per-mailbox credentials are
 * derived from these by delegation. Every call to getCredentailsForUser reloads the settings and
 * rebuilds the admin credentials, so nothing is cached. The last error text sits in a static field
 * shared by all threads; it is reset to empty at the start of each user lookup and read through
 * getLastFailMsg.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.indexingcommon.endpoint.google.GoogleCloudCredentialsWrapper;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GoogleCredentialsFactory {
    private static final Logger LOG = Logger.getLogger(GoogleCredentialsFactory.class.getName());
    
    
    /**
     * Scopes for the admin credentials: read-only directory access to users and groups, Gmail
     * modify and send, Drive and its label scopes, and read-only calendar.
     */
    private static final List<String> adminscopes = new ArrayList<>();
    private static final List<String> userscopes =  new ArrayList<>();
    private static String lastFailMsg;    
    

    static {
        adminscopes.add("https://www.googleapis.com/auth/admin.directory.user.readonly");
        adminscopes.add("https://www.googleapis.com/auth/admin.directory.group.readonly");
        adminscopes.add("https://www.googleapis.com/auth/gmail.modify");
        adminscopes.add("https://www.googleapis.com/auth/drive");
        adminscopes.add("https://www.googleapis.com/auth/calendar.readonly");
        adminscopes.add("https://www.googleapis.com/auth/gmail.send");
        adminscopes.add("https://www.googleapis.com/auth/drive.admin.labels");
        adminscopes.add("https://www.googleapis.com/auth/drive.labels");
        
        userscopes.add("https://www.googleapis.com/auth/drive");
        userscopes.add("https://www.googleapis.com/auth/gmail.modify");
        userscopes.add("https://www.googleapis.com/auth/drive.readonly");
        userscopes.add("https://www.googleapis.com/auth/calendar.readonly");
        
    }
    
    public static String getLastFailMsg() {
        return lastFailMsg;
    }
     
    /**
     * Returns empty with a warning when no cloud credentials are stored; otherwise the key,
     * service account email and admin email are read from them.
     */
    public static Optional<ServiceAccountCredentials> getStoredCredentailsForAdmin() {


        SettingsFile settings = SettingsFile.getInstance();
        Optional<CloudCredentials> ccopt = settings.getCloudCredentials();
        if (ccopt.isEmpty()) {
            LOG.warning("no credentials stored for google");
            return Optional.empty();
        }
        
        GoogleCloudCredentialsWrapper gcc = new GoogleCloudCredentialsWrapper(ccopt.get());
        String pk = gcc.getPrivateKey();
        String serviceAccountEmail = gcc.getServiceEmail();
        String adminEmail = gcc.getAdminEmail();
        
        return getCredentailsForAdmin(pk, serviceAccountEmail, adminEmail);        
    }
        
    /**
     * Any exception is logged, kept as lastFailMsg, and turned into an empty Optional; a null pk
     * ends up here too.
     */
    public static Optional<ServiceAccountCredentials> getCredentailsForAdmin(String pk, String serviceAccountEmail, String adminEmail) {
                
        try {
                        
            try (ByteArrayInputStream stream = new ByteArrayInputStream(pk.getBytes())) {
                ServiceAccountCredentials credential;                       
                // fromStream parses the service-account key text held in pk.
                credential = ServiceAccountCredentials.fromStream(stream);
                                        
                // Cleared only after the key parsed, so a parse failure keeps its own message.
                lastFailMsg = "";
                // The credentials act as the admin user with the admin scopes, and the client
                // email is replaced by the configured service account email.
                credential = credential.toBuilder()
                        .setServiceAccountUser(adminEmail)
                        .setScopes(adminscopes)
                        .setClientEmail(serviceAccountEmail)
                        .build();
                return Optional.of(credential);                    
            }
            
        } catch (Exception ex) {
            Logger.getLogger(GoogleCredentialsFactory.class.getName()).log(Level.SEVERE, null, ex);
            lastFailMsg = ex.getMessage();
        }
        return Optional.empty();
    }
        
    /**
     * Empty when nothing is stored or the admin credentials can't be built; lastFailMsg holds the
     * error only in the second case.
     */
    public static Optional<GoogleCredentials> getCredentailsForUser(String userEmail) {
        lastFailMsg = "";
        Optional<ServiceAccountCredentials> adminOpt = getStoredCredentailsForAdmin();
        if (adminOpt.isPresent()) {
            // Switches the impersonated user to the given address; group addresses go through this
            // same path.
            GoogleCredentials delegated =  adminOpt.get().createDelegated(userEmail);
            return Optional.of(delegated);            
        }
        return Optional.empty();
    }
}
