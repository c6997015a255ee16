/*
 * Turns the "values" array of one JSON page into LfsDownload objects in array order. A missing
 * array gives an empty list, and getSize reports that list's size.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LfsDownloadCollection extends BBPagination<LfsDownloadCollection>
{
	private static final long serialVersionUID = 42L;

	private final List<LfsDownload> downloadList = new ArrayList<LfsDownload>();

	public LfsDownloadCollection(JSONObject obj, String url)
	{
		super(obj, url);
		JSONArray arr = obj.optJSONArray("values");
		if (arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject val = arr.getJSONObject(i);
				// An entry without a parsable created_on throws out of LfsDownload and therefore
				// out of this constructor, so the whole page is lost.
				this.downloadList.add(new LfsDownload(val));
			}
		}
	}

	@Override
	public int getSize()
	{
		return this.downloadList.size();
	}

	@Override
	public LfsDownloadCollection create(JSONObject obj, String url)
	{
		return new LfsDownloadCollection(obj, url);
	}

	public List<LfsDownload> getDownloadList()
	{
		return this.downloadList;
	}
}
