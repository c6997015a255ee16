/*
 * An immutable value holding a tag's id, two names, short and full messages, and the tagger's
 * email and name, all fixed by the constructor.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

public class Tag
{
	private final String id;
	private final String name;
	private final String tagName;
	private final String shortMessage;
	private final String fullMessage;
	private final String email;
	private final String taggerName;

	/**
	 * All seven parameters are Strings, so swapped arguments still compile. The order is id, name,
	 * tagName, shortMessage, fullMessage, email, taggerName, and none is checked for null.
	 */
	public Tag(String id
			     , String name
			     , String tagName
			     , String shortMessage
			     , String fullMessage
			     , String email
			     , String taggerName)
	{
		super();
		this.id = id;
		this.name = name;
		this.tagName = tagName;
		this.shortMessage = shortMessage;
		this.fullMessage = fullMessage;
		this.email = email;
		this.taggerName = taggerName;
	}

	public String getId()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public String getTagName()
	{
		return this.tagName;
	}

	public String getShortMessage()
	{
		return this.shortMessage;
	}

	public String getFullMessage()
	{
		return this.fullMessage;
	}

	public String getEmail()
	{
		return this.email;
	}

	public String getTaggerName()
	{
		return this.taggerName;
	}
}
