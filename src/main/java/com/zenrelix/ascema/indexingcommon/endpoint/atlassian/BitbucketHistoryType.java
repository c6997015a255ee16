/*
 * Four named values, CURRENT, ALL, DEPTH and DATE, carrying no fields or behavior.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.atlassian;

public enum BitbucketHistoryType
{
  CURRENT,
  ALL,
  DEPTH,
  DATE
}
