/*
 * Builds one page of BitBucketProject objects from a JSON object's "values" array, keeping array
 * order. getSize and create are provided for the BBPagination superclass.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectCollection extends BBPagination<ProjectCollection>
{
	private static final long serialVersionUID = 42L;

	/**
	 * Filled only in the constructor. getProjects returns this same list, so a caller that changes
	 * it changes the page.
	 */
	private final List<BitBucketProject> projects = new ArrayList<BitBucketProject>();

	public ProjectCollection(JSONObject obj, String url)
	{
		super(obj, url);
		JSONArray arr = obj.optJSONArray("values");
		if (arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject val = arr.getJSONObject(i);
				this.projects.add(new BitBucketProject(val));
			}
		}
	}

	@Override
	public int getSize()
	{
		return this.projects.size();
	}

	@Override
	public ProjectCollection create(JSONObject obj, String url)
	{
		return new ProjectCollection(obj, url);
	}

	public List<BitBucketProject> getProjects()
	{
		return this.projects;
	}
}
