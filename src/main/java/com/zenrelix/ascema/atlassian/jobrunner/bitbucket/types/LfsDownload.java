/*
 * Reads one download entry from a JSON object: name, download count, size, links, creation time,
 * and a user built from the same object. The JSON constructor fills all fields and getters expose
 * them. The no-arg constructor leaves them at their defaults, with links an empty map.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LfsDownload
{
	private String name;
	private int numberOfDownloads;
	private int totalDownloadSize;
	private Map<String, String> links = new HashMap<String, String>();
	private LocalDateTime createdOn;

	public String getName()
	{
		return name;
	}

	public int getNumberOfDownloads()
	{
		return numberOfDownloads;
	}

	public int getTotalDownloadSize()
	{
		return totalDownloadSize;
	}

	public Map<String, String> getLinks()
	{
		return links;
	}

	public LocalDateTime getCreatedOn()
	{
		return createdOn;
	}

	public BitbucketUser getBitbucketUser()
	{
		return bitbucketUser;
	}

	private BitbucketUser bitbucketUser;

	public LfsDownload()
	{
	}

	public LfsDownload(JSONObject obj)
	{
		this.name = obj.optString("name");
		if (this.name == null || this.name.isEmpty())
		{
			this.name = obj.optString("name");
		}
		JSONObject linksObj = obj.optJSONObject("links");
		if (linksObj != null)
		{
			this.links = LinksParser.parse(linksObj);
		}
		// optInt gives 0 when "downloads" or "size" is missing or not a number.
		this.numberOfDownloads = obj.optInt("downloads");
		this.totalDownloadSize = obj.optInt("size");
		// ISO_OFFSET_DATE_TIME needs an offset such as Z or +02:00, which is then dropped, keeping
		// the wall-clock time. A missing key yields an empty string, parse throws
		// DateTimeParseException, and the whole construction fails.
		this.createdOn = LocalDateTime.parse(obj.optString("created_on"), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		this.bitbucketUser = new BitbucketUser(obj);
	}

	@Override
	public String toString()
	{
		return "name:" + this.name + " ,numberOfDownloads: " + this.numberOfDownloads + " ,totalDownloadSize: "
				+ this.totalDownloadSize + " ,user: " + this.bitbucketUser.getDisplayName();
	}
}
