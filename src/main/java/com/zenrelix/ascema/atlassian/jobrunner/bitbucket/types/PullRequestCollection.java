/*
 * Parses one page's "values" array into PullRequest objects in order, each choosing its own JSON
 * shape. It gives BBPagination the page size and a factory for further instances.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PullRequestCollection extends BBPagination<PullRequestCollection>
{
    private static final long serialVersionUID = 42L;

    private final List<PullRequest> pullRequests = new ArrayList<PullRequest>();

    public List<PullRequest> getPullRequests() {
        return pullRequests;
    }

    public PullRequestCollection(JSONObject obj, String url) {
		super(obj, url);
		JSONArray arr = obj.optJSONArray("values");
		if (arr != null)
        {
			for (int i = 0; i < arr.length(); i++)
            {
                // Every element must be a JSON object; getJSONObject throws otherwise, which
                // aborts the whole page.
                pullRequests.add(new PullRequest(arr.getJSONObject(i)));
			}
		}
	}

	@Override
    public int getSize()
    {
        return pullRequests.size();
    }

	@Override
    public PullRequestCollection create(JSONObject obj, String url)
    {
        return new PullRequestCollection(obj, url);
    }
}
