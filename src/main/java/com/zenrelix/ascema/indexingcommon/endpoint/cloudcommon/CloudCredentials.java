/*
 * Holds one set of connection credentials for a device type and moves it to and from text. The
 * named factories fill the fields per platform through a private constructor that strips trailing
 * slashes from the host. toJSON writes the object with the shared Jackson mapper and passes the
 * result through GeneralStringEncryption.enc; fromJSON runs its input through
 * GeneralStringEncryption.dec before Jackson reads it. Only displayName can change after creation,
 * and equality comes in two forms, with and without it.
 */
package com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class CloudCredentials implements Serializable
{
  private static final long serialVersionUID = 42L;

  /**
   * One mapper with default settings, shared by every instance and by the static readers.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  private final String host;
  private final String user;
  /**
   * What pwd and pwd2 hold depends on the factory: createForGoogle puts the admin email in pwd and
   * the private key in pwd2, while the other factories leave pwd2 empty.
   */
  private final String pwd;
  private final String pwd2;
  private final DeviceType type;
  private final Set<PlatformSubType> subTypes;

  private final boolean isCloud;

  private String displayName;

  /**
   * toSecureStrings treats a user equal to this marker as a personal access token login and leaves
   * the username out of its output.
   */
  private static final String BEARER_TOKEN_USERNAME = "#PAT#";

  //only call when deserializing cloud credentials from
  //binary or json string
  public CloudCredentials()
  {
    this.host = "";
    this.user = "";
    this.pwd = "";
    this.pwd2 = "";
    this.subTypes = Collections.emptySet();
    // A null type makes areEmptyCredentails report these credentials as empty whatever the strings
    // hold.
    this.type = null;
    this.isCloud = true;
  }

  //build from serialized json string
  public static CloudCredentials fromJSON(String encjson) throws JsonProcessingException
  {
    return mapper.readValue(GeneralStringEncryption.dec(encjson), CloudCredentials.class);
  }

  public static CloudCredentials importFromJson(String encjson) throws JsonProcessingException
  {
    // Decodes the input the same way fromJSON does, then rebuilds it through the private
    // constructor. As a result, trailing slashes are stripped from the host and any displayName in
    // the input is dropped.
    var in = fromJSON(encjson);
    return new CloudCredentials(in.getType(), in.getHost(), in.getUser(), in.getPwd(), in.getPwd2(), in.getSubTypes(), in.isCloud);
  }

  private CloudCredentials(DeviceType type, String host, String user, String pwd, String pwd2, Set<PlatformSubType> subTypes, boolean isCloud)
  {
    this.host = StringUtils.stripEnd(host, "/");
    this.user = user;
    this.pwd = pwd;
    this.pwd2 = pwd2;
    this.type = type;
    this.subTypes = subTypes;
    this.isCloud = isCloud;
  }

  private CloudCredentials(DeviceType type)
  {
    this.type = type;
    this.host = "";
    this.user = "";
    this.pwd = "";
    this.pwd2 = "";
    this.subTypes = Collections.emptySet();
    this.isCloud = true;
  }

  public static CloudCredentials createSimple(DeviceType type, String host, String user, String pwd)
  {
    return new CloudCredentials(type, host, user, pwd, "", new HashSet<>(), true);
  }

  public static CloudCredentials createForAtlassian(String host, String user, String pwd, Set<PlatformSubType> subTypes, boolean isCloud)
  {
    return new CloudCredentials(DeviceType.ATLASSIAN, host, user, pwd, "", subTypes, isCloud);
  }

  public static CloudCredentials createForGoogle(String domain, String serviceEmail, String adminEmail, String privateKey)
  {
    // The argument order does not follow the field names: domain goes to host, serviceEmail to
    // user, adminEmail to pwd and privateKey to pwd2.
    return new CloudCredentials(DeviceType.GOOGLE, domain, serviceEmail, adminEmail, privateKey, new HashSet<>(), true);
  }

  public static CloudCredentials createForEndpoint()
  {
    return new CloudCredentials(DeviceType.ENDPOINT);
  }

  public static CloudCredentials createForFileServer()
  {
    return new CloudCredentials(DeviceType.FILESERVER);
  }

  public static CloudCredentials createEmptyCredentials(DeviceType type)
  {
    return new CloudCredentials(type);
  }

  public String toJSON()
  {
    try
    {
      return GeneralStringEncryption.enc(mapper.writeValueAsString(this));
    }
    catch (JsonProcessingException ex)
    {
      // On a Jackson failure the error is logged at SEVERE and the empty string is returned
      // instead of an exception.
      Logger.getLogger(CloudCredentials.class.getName()).log(Level.SEVERE, null, ex);
    }

    return "";
  }

  public boolean areEmptyCredentails()
  {
    // Only host, user and pwd are checked, so a credential with just pwd2 set still counts as
    // empty.
    return this.type == null || (this.host.isEmpty() && this.user.isEmpty() && this.pwd.isEmpty());
  }

  public String getHost()
  {
    return host;
  }

  public String getUser()
  {
    return user;
  }

  public boolean areUsingBearerToken()
  {
    return user != null && user.equals(BEARER_TOKEN_USERNAME);
  }

  public String getPwd()
  {
    return pwd;
  }

  public String getPwd2()
  {
    return pwd2;
  }

  public Set<PlatformSubType> getSubTypes()
  {
    return subTypes;
  }

  public DeviceType getType()
  {
    return type;
  }

  public boolean isIsCloud()
  {
    return isCloud;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public List<String> toSecureStrings()
  {
    var ret = new ArrayList<String>();
    // type must be non-null, since a switch on a null enum throws NullPointerException. Types
    // without a case, such as ENDPOINT and FILESERVER, get an empty list.
    switch (type)
    {
      case ALFRESCO:
        ret.add("Alfresco Host: " + host);
        ret.add("Username: " + user);
        ret.add("Password: *****");
        break;
      case ATLASSIAN:
        if (areUsingBearerToken())
        {
          ret.add("Atlassian Host: " + host);
          ret.add("Using Personal Access Token");
        }
        else
        {
          ret.add("Atlassian Host: " + host);
          ret.add("Admin Username: " + user);
          ret.add("Password/Api Key: *****");
        }

        if (this.isCloud)
          ret.add("Cloud Service");
        else
          ret.add("On Premise service");

        for (var sub : this.subTypes)
        {
          ret.add("Platform: " + sub.name());
        }

        break;
      case O365:
        ret.add("M365 Tenant Id: " + host);
        ret.add("M365 App Id: " + user);
        ret.add("Secret: *****");
        break;
      case GOOGLE:
        ret.add("Service Account: " + this.user);
        ret.add("Service Domain: " + this.host);
        // abbreviate caps the shown email at 9 characters ending in "...", so "adminuser1" becomes
        // "adminu...".
        ret.add("Admin User Email: " + StringUtils.abbreviate(this.pwd, 9));
        ret.add("Private Key: *****");
        break;
    }

    return ret;
  }

  @Override
  public int hashCode()
  {
    int hash = 7;
    hash = 53 * hash + Objects.hashCode(this.host);
    hash = 53 * hash + Objects.hashCode(this.user);
    hash = 53 * hash + Objects.hashCode(this.pwd);
    hash = 53 * hash + Objects.hashCode(this.pwd2);
    hash = 53 * hash + Objects.hashCode(this.type);
    hash = 53 * hash + Objects.hashCode(this.subTypes);
    hash = 53 * hash + (this.isCloud ? 1 : 0);
    // displayName takes part here and in equals, so calling setDisplayName changes the hash and
    // the equality of a stored credential.
    hash = 53 * hash + Objects.hashCode(this.displayName);
    return hash;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    final CloudCredentials other = (CloudCredentials) obj;
    if (this.isCloud != other.isCloud)
    {
      return false;
    }
    if (!Objects.equals(this.host, other.host))
    {
      return false;
    }
    if (!Objects.equals(this.user, other.user))
    {
      return false;
    }
    if (!Objects.equals(this.pwd, other.pwd))
    {
      return false;
    }
    if (!Objects.equals(this.pwd2, other.pwd2))
    {
      return false;
    }
    if (!Objects.equals(this.displayName, other.displayName))
    {
      return false;
    }
    if (this.type != other.type)
    {
      return false;
    }
    return Objects.equals(this.subTypes, other.subTypes);
  }

  /**
   * Compares every field that equals compares except displayName; other must be non-null.
   */
  public boolean equalsApartFromDisplayName(CloudCredentials other)
  {
    if (this.isCloud != other.isCloud)
    {
      return false;
    }
    if (!Objects.equals(this.host, other.host))
    {
      return false;
    }
    if (!Objects.equals(this.user, other.user))
    {
      return false;
    }
    if (!Objects.equals(this.pwd, other.pwd))
    {
      return false;
    }
    if (!Objects.equals(this.pwd2, other.pwd2))
    {
      return false;
    }
    if (this.type != other.type)
    {
      return false;
    }
    return Objects.equals(this.subTypes, other.subTypes);
  }

}
