/*
 * Adds HTTP Basic authentication to requests; the header value is computed once, in the
 * constructor.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import java.util.Base64;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

public class BasicAuthAtlassianToken implements IAtlassianAuthToken
{
  private final String header;
  
  public BasicAuthAtlassianToken(String email, String apiKey)
  {
    String h = email+":"+apiKey;
    // Joins the two values as email:apiKey and Base64-encodes them with the platform default
    // charset; for example "a" and "b" give "YTpi".
    header = Base64.getEncoder().encodeToString(h.getBytes());
  }

  @Override
  public void addAuthHeader(HttpUriRequest req)
  {
    req.setHeader("Authorization","Basic "+header);
  }
  
}
