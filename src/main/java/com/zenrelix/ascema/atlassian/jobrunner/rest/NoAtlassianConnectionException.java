/*
 * Thrown by the REST factory when no Atlassian credentials are configured or when both login
 * attempts fail.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.core.jobrunner.PlatformConnectionLostException;

public class NoAtlassianConnectionException extends PlatformConnectionLostException
{
  private static final long serialVersionUID = 42L;
  
  public NoAtlassianConnectionException(String message)
  {
    super(message);
  }
}
