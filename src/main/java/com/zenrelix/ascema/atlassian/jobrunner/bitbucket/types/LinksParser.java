/*
 * Flattens a JSON "links" object into a map from link key to href string. Each value may be an
 * object carrying an href or an array of such objects; values of any other type are skipped. A
 * null input gives an empty map.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinksParser
{
	public static Map<String, String> parse(JSONObject linksObj)
	{
		Map<String, String> ret = new HashMap<String, String>();
		if (linksObj != null)
		{
			for (String key : linksObj.keySet())
			{
				Object obj = linksObj.get(key);
				if (obj instanceof JSONObject)
				{
					JSONObject valObj = (JSONObject) obj;
					String val = valObj.optString("href");
					if (val != null)
					{
						ret.put(key, val);
					}
				} else if (obj instanceof JSONArray)
				{
					JSONArray arr = (JSONArray) obj;
					// A one-element array is taken without looking at its name, so
					// {"self":[{"href":"u"}]} maps self to u.
					if (arr.length() == 1)
					{
						JSONObject valObj = arr.getJSONObject(0);
						String val = valObj.optString("href");
						if (val != null)
						{
							ret.put(key, val);
						}
					} else
					{
						// several entries: take the first one whose name starts with "http"
						for (int i = 0; i < arr.length(); i++)
						{
							JSONObject valObj = arr.getJSONObject(i);
							String name = valObj.optString("name");
							// If no entry's name starts with "http", the key is left out of the
							// map altogether.
							if (name != null && name.startsWith("http"))
							{
								String val = valObj.optString("href");
								if (val != null)
								{
									ret.put(key, val);
									break;
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}
}
