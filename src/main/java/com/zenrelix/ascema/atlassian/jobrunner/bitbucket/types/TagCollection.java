/*
 * A page type for tags that extends BBPagination. It reads the "values" array of a JSON object and
 * holds the Tag list that getTags returns.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagCollection extends BBPagination<TagCollection>
{
	private static final long serialVersionUID = 42L;

	private final List<Tag> tags = new ArrayList<Tag>();

	public TagCollection(JSONObject obj, String url)
	{
		super(obj, url);
		JSONArray arr = obj.optJSONArray("values");
		if (arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
			{
			}
		}
	}

	public List<Tag> getTags()
	{
		return this.tags;
	}

	@Override
	public int getSize()
	{
		return this.tags.size();
	}

	/**
	 * Returns a new TagCollection built from another JSON object and url, so code typed on the
	 * superclass gets this concrete type back.
	 */
	@Override
	public TagCollection create(JSONObject obj, String url)
	{
		return new TagCollection(obj, url);
	}
}
