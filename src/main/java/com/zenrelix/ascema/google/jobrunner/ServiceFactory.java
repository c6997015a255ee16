/*
 * Builds Google API clients for Drive, Calendar, Gmail, Directory and Drive Labels from a
 * Credentials object, all sharing one HTTP transport and JSON factory held by a lazily created
 * singleton. Each client gets its own credentials adapter, whose initialize runs for every
 * request: it lets the parent add authorization, then installs a new compound handler for
 * unsuccessful responses. That handler lets the credentials adapter deal with the response first
 * and, only if it does not, retries with exponential backoff on server errors and rate limits.
 * rooted can move a client's root URL to the host of a service account's token endpoint.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.google.api.client.googleapis.services.AbstractGoogleClient;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.directory.Directory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drivelabels.v2.DriveLabels;
import com.google.api.services.gmail.Gmail;
import com.google.auth.Credentials;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.IOException;
import java.net.URI;

public class ServiceFactory {

  /**
   * Only its response-handler role is used, so initialize is empty; one instance is made per
   * request, so backoff state is never shared between requests.
   */
  private static class CompoundHttpHandler implements HttpRequestInitializer, HttpUnsuccessfulResponseHandler {

      private final HttpBackOffUnsuccessfulResponseHandler backoffHandler; 
      private final HttpCredentialsAdapterWrapper credentialsHandler;
  
      public CompoundHttpHandler(HttpCredentialsAdapterWrapper credentialsHandler) {
          this.backoffHandler = getPerRequestHandler();
          this.credentialsHandler = credentialsHandler;
      }
   
      @Override
      public void initialize(HttpRequest hr) throws IOException {
        // nothing.
      }

      @Override
      public boolean handleResponse(HttpRequest request,
              HttpResponse response,
              boolean retrySupported) throws IOException {
        // The credentials adapter gets the first say, for example on an expired token; when it
        // reports the response handled, backoff is skipped.
        boolean ret = credentialsHandler.handleResponse(request, response, retrySupported);
        
        // if the credentials handler dealt with the response, return that; otherwise back off when required.
        if (!ret && backoffHandler.getBackOffRequired().isRequired(response)) {
          if (retrySupported) {
            ret = backoffHandler.handleResponse(request, response, retrySupported);
          }
        }
        return ret;
      }

      //
      // exponential backoff for server errors and rate limiting
      //
      private HttpBackOffUnsuccessfulResponseHandler getPerRequestHandler() {
        // Waits start at 500 ms and grow by 1.5 (500, 750, 1125, about 1688) up to a 6000 ms cap,
        // each randomized by plus or minus half, so the first wait falls between 250 and 750 ms;
        // retries stop once 15 minutes have elapsed in total.
        HttpBackOffUnsuccessfulResponseHandler ret = new HttpBackOffUnsuccessfulResponseHandler(
                new ExponentialBackOff.Builder()
                .setInitialIntervalMillis(500)
                .setMaxElapsedTimeMillis(15 * 60 * 1000)
                .setMaxIntervalMillis(6000)
                .setMultiplier(1.5)
                .setRandomizationFactor(0.5).build());
        HttpBackOffUnsuccessfulResponseHandler.BackOffRequired required = (HttpResponse response) -> {
          // Integer division sends every status from 500 to 599 to 5.
          boolean serverError = response.getStatusCode() / 100 == 5;
          // A 429 always backs off; a 403 backs off only when its status message carries the user
          // rate limit phrase.
          boolean retry = response.getStatusCode() == 429
                  || (response.getStatusCode() == 403
                  && response.getStatusMessage().contains("User rate limit exceeded"));
          return serverError || retry;
        };
        ret.setBackOffRequired(required);
        return ret;
      }
  }
  
  private static class HttpCredentialsAdapterWrapper extends HttpCredentialsAdapter {

    public HttpCredentialsAdapterWrapper(Credentials credentials) {
      super(credentials);
    }

    @Override
    public boolean handleResponse(HttpRequest request, HttpResponse response, boolean retrySupported) {
      return super.handleResponse(request, response, retrySupported);
    }

    /**
     * The parent adds the credentials and sets this adapter as the handler; then every request gets
     * a fresh compound handler wrapping this adapter in its place.
     */
    @Override
    public void initialize(HttpRequest request) throws IOException {
      super.initialize(request);
      // This has to follow super.initialize, which installs the adapter itself as the response
      // handler and would otherwise replace the compound one.
      CompoundHttpHandler handler = new CompoundHttpHandler(this);
      request.setUnsuccessfulResponseHandler(handler);
    }


  }
  
  //
  // singleton
  //
  private static class SingletonHolder {

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialization makes that happen once.
     */
    private static ServiceFactory INSTANCE = new ServiceFactory();
  }

  public static ServiceFactory getInstance() {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Shared by every client this factory builds.
   */
  private final HttpTransport httpTransport;
  private final GsonFactory jsonFactory;

  private ServiceFactory() {
    httpTransport = new NetHttpTransport();
    jsonFactory = GsonFactory.getDefaultInstance();
  }
  
  /**
   * The stored key's token URI gives the host: when it is not Google's (a stand-in), every service
   * is rooted there too; otherwise the library's own root stays.
   */
  private static <B extends AbstractGoogleClient.Builder> B rooted(B builder, Credentials creds) {
    // Only service-account credentials supply a token URI; any other Credentials type leaves the
    // builder as it is.
    URI token = creds instanceof ServiceAccountCredentials sac ? sac.getTokenServerUri() : null;
    String host = token == null ? null : token.getHost();
    if (host != null && !host.endsWith(".googleapis.com") && !host.endsWith(".google.com")) {
      // resolve with "/" keeps the scheme, host and port and drops the path, so a token endpoint
      // at path /token yields the same host and port with path "/".
      builder.setRootUrl(token.resolve("/").toString());
    }
    return builder;
  }

  /**
   * Each getter follows one pattern: a new credentials adapter, the shared transport and JSON
   * factory, the optional root change, then a per-service application name, which the client
   * library sends in the user agent.
   */
  public Drive getDriveFromCredentials(Credentials creds) {
    HttpCredentialsAdapterWrapper credentialsAdapter = new HttpCredentialsAdapterWrapper(creds);

    return rooted(new Drive.Builder(
            httpTransport, jsonFactory, credentialsAdapter), creds)
            .setApplicationName("ascema_drive")
            .build();
  }
  
  public Calendar getCalendarFromCredentials(Credentials creds) {
    HttpCredentialsAdapterWrapper credentialsAdapter = new HttpCredentialsAdapterWrapper(creds);

    return rooted(new Calendar.Builder(
            httpTransport, jsonFactory, credentialsAdapter), creds)
            .setApplicationName("ascema_cal")
            .build();
  }

  public Gmail getGmailFromCredentials(Credentials creds) {
    HttpCredentialsAdapterWrapper credentialsAdapter = new HttpCredentialsAdapterWrapper(creds);

    return rooted(new Gmail.Builder(
            httpTransport, jsonFactory, credentialsAdapter), creds)
            .setApplicationName("ascema_gmail")
            .build();
  }

  public Directory getDirectoryServiceFromCredentials(Credentials creds) {

    HttpCredentialsAdapterWrapper credentialsAdapter = new HttpCredentialsAdapterWrapper(creds);

    Directory directoryService
            = rooted(new Directory.Builder(
                    httpTransport, jsonFactory, credentialsAdapter), creds)
                    .setApplicationName("ascema_ds")
                    .build();

    return directoryService;
  }

  public DriveLabels getDriveLabelsFromCredentials(Credentials creds) {

    HttpCredentialsAdapterWrapper credentialsAdapter = new HttpCredentialsAdapterWrapper(creds);

    DriveLabels labelsService
            = rooted(new DriveLabels.Builder(
                    httpTransport, jsonFactory, credentialsAdapter), creds)
                    .setApplicationName("label_helper")
                    .build();

    return labelsService;
  }
  

}
