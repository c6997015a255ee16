/*
 * Puts an Authorization header on an outgoing request; it has basic and bearer implementations.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;

public interface IAtlassianAuthToken
{
  void addAuthHeader(HttpUriRequest req);
}
