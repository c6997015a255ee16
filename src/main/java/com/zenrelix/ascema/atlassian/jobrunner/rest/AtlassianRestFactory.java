/*
 * Opens a logged-in REST client for Confluence, Jira or Bitbucket from a set of CloudCredentials.
 * Each no-argument getter reads the credentials from SettingsFile and hands them to its overload.
 * The overload builds one auth token, then tries the cloud client and the on-premise client in the
 * order the isCloud flag picks, and falls back to the other kind when login returns false. Every
 * attempt logs its target through the shared lastMsg, and a failed login stores its message in
 * lasterror. When both attempts fail, lasterror becomes the text of the thrown
 * NoAtlassianConnectionException.
 */
package com.zenrelix.ascema.atlassian.jobrunner.rest;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRestOnPrem;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestOnPremise;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceV2Rest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRestOnPrem;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

// AtlassianRestFactory: get connections to local or cloud
//
// connections for confluence, jira, bitbucket.
// the kind the credentials say (cloud or local) is tried first,
// if its login fails the other kind is tried.
//
public class AtlassianRestFactory
{
  private static final Logger LOG    = Logger.getLogger(AtlassianRestFactory.class.getName());
  /**
   * Holds the message from the latest failed login across all three products. A successful login
   * leaves it unchanged, so after a failed fallback it holds the second attempt's message.
   */
  private static       String lasterror = "";

  public static ConfluenceRestBase getConfluence()
      throws NoAtlassianConnectionException
  {
    Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
    // With no credentials, or with credentials of any DeviceType other than ATLASSIAN, no login is
    // tried and the exception below is thrown.
    if(opt.isPresent() && opt.get().getType().equals(DeviceType.ATLASSIAN)) {
      return getConfluence(opt.get());
    }
    throw new NoAtlassianConnectionException("no confluence credentials in atlassian rest fac");
  }
  
  public static ConfluenceRestBase getConfluence(CloudCredentials cc)
    throws NoAtlassianConnectionException
  {
    // we have credentials, check if we have a connection
    var host    = cc.getHost();
    var isCloud = cc.isIsCloud();
    var token   = getTokenFromCredentials(cc);
    // we want to check two and throw if both fail
    ConfluenceRestBase ret = null;
    // For example, isCloud true tries ConfluenceV2Rest first and tries ConfluenceRestOnPremise
    // only if that login fails; isCloud false reverses the order. The same token object serves
    // both attempts.
    if(isCloud) {
      // check cloud, local
      ret = getCloudConfluence(token,host);
      if(ret == null)
        ret = getOnPremConfluence(token,host);
    }
    else {
      // check local, cloud
      ret = getOnPremConfluence(token,host);
      if(ret == null)
        ret = getCloudConfluence(token,host);
    }
    if(ret != null)
      return ret;
    // Reached only when both logins returned false, so lasterror carries the message of whichever
    // attempt ran second.
    throw new NoAtlassianConnectionException(lasterror);    
  }
  /**
   * Holds the last INFO line written by any getter in this class. Equal consecutive messages are
   * logged once, so repeated calls for the same host and kind do not flood the log.
   */
  static String lastMsg="";
  private static ConfluenceRestBase getOnPremConfluence(IAtlassianAuthToken token,String host)
  {
    var msg = "Get Confluence OnPrem connection to "+host;
    if(!lastMsg.equals(msg)) {
      LOG.log(Level.INFO,msg);
      lastMsg = msg;
    }
    ConfluenceRestBase rest = new ConfluenceRestOnPremise(host, token);
    var ok = rest.login();
    // A failed client is closed here and null is returned, which tells the caller to try the other
    // kind.
    if(!ok) {
      lasterror = rest.getLastMessage();
      LOG.log(Level.WARNING, "Confluence rest connection for on Prem last error {0}",
          lasterror);
      rest.close();
    }
    if(ok)
      return rest;
    return null;
  }
  private static ConfluenceRestBase getCloudConfluence(IAtlassianAuthToken token,String host)
  {
    var msg = "Get Confluence Cloud connection to "+host;
    if(!lastMsg.equals(msg)) {
      LOG.log(Level.INFO,msg);
      lastMsg = msg;
    }
    var rest = new ConfluenceV2Rest(host,token);
    var ok = rest.login();
    if(!ok) {
      lasterror = rest.getLastMessage();
      LOG.log(Level.WARNING, "Confluence rest connection for cloud last error {0}",
          lasterror);
      rest.close();
    }
    if(ok)
      return rest; 
    return null;           
  }
  
  public static JiraRest getJira()
      throws NoAtlassianConnectionException
  {
    Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
    if(opt.isPresent() && opt.get().getType().equals(DeviceType.ATLASSIAN)) {
      return getJira(opt.get());
    }
    throw new NoAtlassianConnectionException("no jira credentials in atlassian rest fac");
  }  
  public static JiraRest getJira(CloudCredentials cc)
      throws NoAtlassianConnectionException
  {
    // we have credentials, check if we have a connection
    var host    = cc.getHost();
    var isCloud = cc.isIsCloud();
    var token   = getTokenFromCredentials(cc);
    // we want to check two and throw if both fail
    JiraRest ret = null;
    if(isCloud) {
      // check cloud, local
      ret = getJiraCloud(token,host);
      if(ret == null)
        ret = getJiraOnPrem(token,host);
    }
    else {
      // check local, cloud
      ret = getJiraOnPrem(token,host);
      if(ret == null)
        ret = getJiraCloud(token,host);
    }
    if(ret != null)
      return ret;
    throw new NoAtlassianConnectionException(lasterror);
  }
  private static JiraRest getJiraOnPrem(IAtlassianAuthToken token,String host)
  {
    var msg = "Get Jira OnPrem connection to "+host;
    if(!lastMsg.equals(msg)) {
      LOG.log(Level.INFO,msg);
      lastMsg = msg;
    }
    JiraRest rest = new JiraRestOnPrem(host,token);
    var ok = rest.login();
    if(!ok) {
      lasterror = rest.getLastMessage();
      LOG.log(Level.WARNING, "Jira rest connection for on Prem last error {0}",
          lasterror);
      return null;
    }
    return rest;          
  }
  private static JiraRest getJiraCloud(IAtlassianAuthToken token,String host)
  {
    var msg = "Get Jira Cloud connection to "+host;
    if(!lastMsg.equals(msg)) {
      LOG.log(Level.INFO,msg);
      lastMsg = msg;
    }
    var rest = new JiraRest(host,token);
    var ok = rest.login();
    if(!ok) {
      lasterror = rest.getLastMessage();
      LOG.log(Level.WARNING, "Jira rest connection for cloud last error {0}",
          lasterror);
    }
    if(ok)
      return rest;  
    return null;          
  }  
  public static BitBucketRest getBitBucket()
      throws NoAtlassianConnectionException
  {
    Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
    if(opt.isPresent() && opt.get().getType().equals(DeviceType.ATLASSIAN)) {
      return getBitBucket(opt.get());
    }
    throw new NoAtlassianConnectionException("no bitbucket credentials in atlassian rest fac");
  }    
  public static BitBucketRest getBitBucket(CloudCredentials cc)
      throws NoAtlassianConnectionException
  {
    // we have credentials, check if we have a connection
    var host    = cc.getHost();
    var isCloud = cc.isIsCloud();
    var token   = getTokenFromCredentials(cc);
    // Only Bitbucket passes the host through CommonUtil.getDomainName, and both the cloud and the
    // on-premise attempt use the result.
    host        = CommonUtil.getDomainName(host);
    // we want to check two and throw if both fail
    BitBucketRest ret = null;
    if(isCloud) {
      // check cloud, local
      ret = getCloudBitbucket(token,host);
      if(ret == null)
        ret = getOnPremBitbucket(token,host);
    }
    else {
      // check local, cloud
      ret = getOnPremBitbucket(token,host);
      if(ret == null)
        ret = getCloudBitbucket(token,host);
    }
    if(ret != null)
      return ret;
    throw new NoAtlassianConnectionException(lasterror);
  }
  /**
   * Lets callers read the latest failure message without catching the exception.
   */
  public static String getLasterror() { return lasterror; }
  private static BitBucketRest getOnPremBitbucket(IAtlassianAuthToken token,String host)
  {
    var msg = "Get Bitbucket OnPrem connection to "+host;
    if(!lastMsg.equals(msg)) {
      LOG.log(Level.INFO,msg);
      lastMsg = msg;
    }
    BitBucketRest rest = new BitBucketRestOnPrem(host,token);
    var ok = rest.login();
    if(!ok) {
      lasterror = rest.getLastMessage();
      LOG.log(Level.WARNING, "BitBucketRest rest connection for on Prem last error {0}",
          lasterror);
      return null;
    }
    return rest;          
  }
  private static BitBucketRest getCloudBitbucket(IAtlassianAuthToken token,String host)
  {
    var msg = "Get Bitbucket Cloud connection to "+host;
    if(!lastMsg.equals(msg)) {
      LOG.log(Level.INFO,msg);
      lastMsg = msg;
    }
    var rest = new BitBucketRest(host,token);
    var ok = rest.login();
    if(!ok) {
      lasterror = rest.getLastMessage();
      // This cloud failure logs at INFO, where the other failed logins log at WARNING.
      LOG.log(Level.INFO, "BitBucketRest rest connection for cloud last error {0}",
          lasterror);
      return null;
    }
    return rest;          
  }
  private static IAtlassianAuthToken getTokenFromCredentials(CloudCredentials cc)
  {
    var apiKey = cc.getPwd();
    var email  = cc.getUser();
    var isPAT  = cc.areUsingBearerToken();
    // With bearer-token credentials the password field holds the token and the user is not used.
    // Otherwise user and password form HTTP Basic credentials.
    if(isPAT) {
      // the pat is kept in the pwd
      return new PersonalAccessToken(apiKey);
    }
    // basic auth
    return new BasicAuthAtlassianToken(email,apiKey);
  }
}
