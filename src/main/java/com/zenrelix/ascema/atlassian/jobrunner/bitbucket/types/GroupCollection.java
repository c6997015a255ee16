/*
 * Wraps one page of groups as a list of BitbucketGroup objects, built either from a bare JSON
 * array or from a page object's "values" array. getSize and create serve the BBPagination
 * superclass.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCollection extends BBPagination<GroupCollection>
{
	private static final long serialVersionUID = 42L;

	private List<BitbucketGroup> groups = new ArrayList<BitbucketGroup>();

	/**
	 * Handles the bare-array form. The superclass gets null instead of a page object, and every
	 * element must be a JSON object or getJSONObject throws.
	 */
	public GroupCollection(JSONArray arr, String url)
	{
		super(null, url);
		for (int i = 0; i < arr.length(); i++)
		{
			groups.add(new BitbucketGroup(arr.getJSONObject(i)));
		}
	}

	public GroupCollection(JSONObject obj, String url)
	{
		super(obj, url);
		JSONArray arr = obj.optJSONArray("values");
		if (arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
			{
				groups.add(new BitbucketGroup(arr.getJSONObject(i)));
			}
		}
	}

	@Override
	public int getSize()
	{
		return this.groups.size();
	}

	@Override
	public GroupCollection create(JSONObject obj, String url)
	{
		return new GroupCollection(obj, url);
	}

	public List<BitbucketGroup> getGroups()
	{
		return this.groups;
	}
}
