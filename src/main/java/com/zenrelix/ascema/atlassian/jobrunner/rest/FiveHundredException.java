/*
 * Exception carrying only a message; it counts as a lost platform connection through its
 * PlatformConnectionLostException parent.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.core.jobrunner.PlatformConnectionLostException;

public class FiveHundredException extends PlatformConnectionLostException
{
  private static final long serialVersionUID = 42L;
  
  public FiveHundredException(String message)
  {
    super(message);
  }
}
