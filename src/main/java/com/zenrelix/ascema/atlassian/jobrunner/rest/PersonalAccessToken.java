/*
 * Bearer-token authentication: it stores the token as given and sets "Authorization: Bearer
 * <token>" on each request passed in.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

public class PersonalAccessToken implements IAtlassianAuthToken
{
  private final String pat;
  
  public PersonalAccessToken(String token)
  {
    pat = token;
  }

  @Override
  public void addAuthHeader(HttpUriRequest req)
  {
    req.setHeader("Authorization","Bearer "+pat);
  }
  
}
