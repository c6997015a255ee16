/*
 * Parses one page's "values" array into BitbucketUser objects in order. It exposes that list, its
 * size, and a create factory for BBPagination; a missing array leaves the list empty.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCollection extends BBPagination<UserCollection>
{
	private static final long serialVersionUID = 42L;

	private List<BitbucketUser> users = new ArrayList<BitbucketUser>();

	public UserCollection(JSONObject obj, String url)
	{
		super(obj, url);
		JSONArray arr = obj.optJSONArray("values");
		if (arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
			{
				this.users.add(new BitbucketUser(arr.getJSONObject(i)));
			}
		}
	}

	@Override
	public int getSize()
	{
		return this.users.size();
	}

	@Override
	public UserCollection create(JSONObject obj, String url)
	{
		return new UserCollection(obj, url);
	}

	public List<BitbucketUser> getUsers()
	{
		return this.users;
	}

}
