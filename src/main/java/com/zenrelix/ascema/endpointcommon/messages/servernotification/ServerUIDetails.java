package com.zenrelix.ascema.endpointcommon.messages.servernotification;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Collectors;

//This is serialised
public class ServerUIDetails implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String protocol;
	private String hostname;
	private final String port;
	private final String individualReportsUrl;
	private final String o365ReportsUrl;
	private final String atlassianReportsUrl;
	private final String googleReportsUrl;
	private final String statusString;
	private final String deviceString;

	/**
	 * Copies every field, including the already built status and device fragments.
	 */
	public ServerUIDetails(ServerUIDetails in)
	{
		this.protocol = in.protocol;
		this.hostname = in.hostname;
		this.port = in.port;
		this.individualReportsUrl = in.individualReportsUrl;
		this.o365ReportsUrl = in.getO365ReportsUrl();
		this.atlassianReportsUrl = in.getAtlassianReportsUrl();
		this.googleReportsUrl = in.getGoogleReportsUrl();
		this.statusString = in.statusString;
		this.deviceString = in.deviceString;
	}
	
	/**
	 * Keeps the source's address and paths but rebuilds both fragments from the arguments. For
	 * example, statuses whose ordinals are 0 and 2 give "selectedStatus=0,2". Because ordinals are
	 * used, reordering ResultStatus constants changes the generated links.
	 */
	public ServerUIDetails(ServerUIDetails in, String deviceId, Collection<ResultStatus> statuses)
	{
		this.protocol = in.protocol;
		this.hostname = in.hostname;
		this.port = in.port;
		this.o365ReportsUrl = in.o365ReportsUrl;
		this.atlassianReportsUrl = in.getAtlassianReportsUrl();
		this.googleReportsUrl = in.getGoogleReportsUrl();

		if (deviceId != null && !deviceId.isEmpty())
		{
			this.deviceString = "deviceId=" + deviceId + "&onDevice=true";
		}
		else
		{
			this.deviceString = "";
		}
		
		if (statuses != null && !statuses.isEmpty())
		{
			this.statusString = "selectedStatus=" + statuses
				.stream()
				.map(s -> Integer.toString(s.ordinal()))
				.collect(Collectors.joining(","));
		}
		else
		{
			this.statusString = "";
		}
		
		this.individualReportsUrl = in.individualReportsUrl;
	}

	/**
	 * statusString always starts empty here; only the (in, deviceId, statuses) constructor can set
	 * it.
	 */
	public ServerUIDetails(String protocol,
		String hostname,
		String port,
		String individualReportsUrl,
		String o365ReportsUrl,
		String atlassianReportsUrl,
		String googleReportsUrl,
		String deviceId)
	{
		this.protocol = protocol;
		this.hostname = hostname;
		this.port = port;
		this.individualReportsUrl = individualReportsUrl;
		
		if (deviceId != null && !deviceId.isEmpty())
		{
			this.deviceString = "deviceId=" + deviceId + "&onDevice=true";
		}
		else
		{
			this.deviceString = "";
		}
		
		this.o365ReportsUrl = o365ReportsUrl;
		this.atlassianReportsUrl = atlassianReportsUrl;
		this.googleReportsUrl = googleReportsUrl;
		this.statusString = "";
	}
	
	/**
	 * Keeps empty fragments from leaving a dangling "&" in a URL.
	 */
	private String prependAmpersand(String s)
	{
		if(s.isEmpty())
		{
			return s;
		}
		return"&" + s;
	}

	/**
	 * Only O365, ATLASSIAN and GOOGLE use userId. ALFRESCO and every other type build a device
	 * report link, and a null type makes the switch throw NullPointerException.
	 */
	public String getLink(String userId, DeviceType type)
	{
		String link = null;
		switch (type)
		{
			case O365:
			{
				link = getUrlForO365(userId);
				break;
			}
			case ATLASSIAN:
			{
				link = getUrlForAtlassian(userId);
				break;
			}
			case GOOGLE:
			{
				link = getUrlForGoogle(userId);
				break;
			}
			case ALFRESCO:
			{
				link = getUrlForAlfrescoReport();
				break;
			}
			default:
			{
				link = getUrlForDeviceReport();
				break;
			}
		}
		return link;
	}
	
	public String getUrlForO365(String userId)
	{
		return protocol + hostname + ":" + port + o365ReportsUrl
				+ "?userId=" + userId
				+ prependAmpersand(statusString)
				+ "&onDevice=true";
	}
	
	public String getUrlForAtlassian(String userId)
	{
		return protocol + hostname + ":" + port + atlassianReportsUrl
				+ "?userId=" + userId
				+ prependAmpersand(statusString)
				+ "&onDevice=true";
	}
	
	public String getUrlForGoogle(String userId)
	{
		return protocol + hostname + ":" + port + googleReportsUrl
			+ "?userId=" + userId
			+ prependAmpersand(statusString)
			+ "&onDevice=true";
	}

	@JsonIgnore
	public String getUrlForDeviceReport()
	{
		// statusString and deviceString are joined without checking whether either is empty.
		return protocol + hostname + ":" + port + individualReportsUrl + "?" + statusString + "&" + deviceString;
	}
	
	@JsonIgnore
	public String getUrlForAlfrescoReport()
	{
		// Puts the device fragment first; the status fragment gets an "&" only when it is present.
		return protocol + hostname + ":" + port + individualReportsUrl + "?" + deviceString + prependAmpersand(statusString);		
	}
	
	/**
	 * Returns true only when the host was replaced, telling callers the details changed.
	 */
	public boolean updateHostFromAgentView(String agentsServerName)
	{
		//An empty or localhost hostname is replaced by the agent's server host
		if (this.hostname == null || this.hostname.isEmpty() || this.hostname.equals("localhost"))
		{
			this.hostname = agentsServerName;
			return true;
		}
		return false;
	}
	
	/**
	 * Every field starts as an empty string rather than null, because the isEmpty checks and URL
	 * concatenation depend on non-null values.
	 */
	public ServerUIDetails()
	{
		this.protocol = "";
		this.hostname = "";
		this.port = "";
		this.individualReportsUrl = "";
		this.o365ReportsUrl = "";
		this.statusString = "";
		this.atlassianReportsUrl = "";
		this.deviceString = "";
		this.googleReportsUrl = "";
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getHostname()
	{
		return hostname;
	}

	public String getPort()
	{
		return port;
	}

	/**
	 * Appends the query fragments that are present. Status and device give
	 * "/r?selectedStatus=1&deviceId=d&onDevice=true", device only gives
	 * "/r?deviceId=d&onDevice=true", and neither gives "/r". As a public getter, this augmented
	 * value is what Jackson writes for the property.
	 */
	public String getIndividualReportsUrl()
	{
		boolean hasStatus = !this.statusString.isEmpty();
		boolean hasDevice = !deviceString.isEmpty();
		StringBuilder ret = new StringBuilder(this.individualReportsUrl);
		if (hasStatus)
		{
			ret.append("?").append(this.statusString);
			if (hasDevice)
			{
				ret.append("&").append(deviceString);
			}
		}
		else if (hasDevice)
		{
			ret.append("?").append(deviceString);
		}
		return ret.toString();
	}

	public String getO365ReportsUrl()
	{
		return o365ReportsUrl;
	}

	public String getAtlassianReportsUrl()
	{
		return atlassianReportsUrl;
	}

	public String getGoogleReportsUrl()
	{
		return googleReportsUrl;
	}

	/**
	 * Gives the device report base address without any query fragments.
	 */
	@Override
	public String toString()
	{
		return protocol + hostname + ":" + port + individualReportsUrl;
	}
	
	
}
