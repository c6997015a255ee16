/*
 * Collects one page of BitbucketRepository objects parsed from a JSON object's "values" array, in
 * array order. getSize and create are implemented for BBPagination.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepositoryCollection extends BBPagination<RepositoryCollection>
{
	private static final long serialVersionUID = 42L;

	private final List<BitbucketRepository> repositories = new ArrayList<BitbucketRepository>();

	public RepositoryCollection(JSONObject obj, String url)
	{
		// Java requires this call first, so the superclass receives the page object before any
		// repository is parsed.
		super(obj,url);
		JSONArray arr = obj.optJSONArray("values");
		if (arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject val = arr.getJSONObject(i);
				this.repositories.add(new BitbucketRepository(val));
			}
		}
	}

	@Override
	public int getSize()
	{
		{
			return this.repositories.size();
		}
	}

	@Override
	public RepositoryCollection create(JSONObject obj, String url)
	{
		return new RepositoryCollection(obj, url);
	}

	public List<BitbucketRepository> getRepositories()
	{
		return this.repositories;
	}
}
