/*
 * Reads a pull request from either of two JSON shapes and keeps its id, text, state, timestamps,
 * author, closer and both commit refs. A "source" object selects the shape: with it, keys such as
 * created_on, merge_commit and closed_by are read; without it, createdDate, updatedDate, fromRef
 * and toRef are. The nested Author and CommitInfo classes choose their own shape from the
 * sub-object they receive.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PullRequest
{
	public enum PullRequestType
	{
		ALL, OPEN, MERGED, SUPERSEDED,
	}

	public static class Author
	{
		private String displayName;
		private String nickName;
		private String accountId;

		/**
		 * Shapes with "account_id" use display_name, nickname and account_id. The other shape maps
		 * displayName, name and emailAddress onto the same fields, read from its "user" when it is
		 * a server participant ({"user":{..},"role":"AUTHOR"}). A null object leaves every field
		 * null.
		 */
		public Author(JSONObject obj)
		{
			// The "user" object is unwrapped first so that the account_id test below checks the
			// user, not the participant wrapper. This also means getAccountId holds an email
			// address for the second shape.
			if (obj != null && obj.optJSONObject("user") != null)
				obj = obj.getJSONObject("user");
			if (obj != null)
			{
				if (obj.has("account_id"))
				{
					this.displayName = obj.optString("display_name");
					this.nickName = obj.optString("nickname");
					this.accountId = obj.optString("account_id");
				} else
				{
					this.displayName = obj.optString("displayName");
					this.nickName = obj.optString("name");
					this.accountId = obj.optString("emailAddress");
				}
			}
		}

		public String getDisplayName()
		{
			return this.displayName;
		}

		public String getNickName()
		{
			return this.nickName;
		}

		public String getAccountId()
		{
			return this.accountId;
		}
	}

	/**
	 * This nested class shadows the package's top-level CommitInfo, so inside PullRequest that
	 * name means this class.
	 */
	public static class CommitInfo
	{
		private String commitHash;
		private String repositoryName;
		private String branchName;

		public CommitInfo(JSONObject obj)
		{
			if (obj != null)
			{
				// A "commit" sub-object selects the first shape, which must also carry
				// "repository" and "branch" objects. The other shape reads latestCommit, takes the
				// ref id as the branch name, and leaves repositoryName null.
				if (obj.optJSONObject("commit") != null)
				{
					this.commitHash = obj.optJSONObject("commit").optString("hash");
					this.repositoryName = obj.optJSONObject("repository").optString("name");
					this.branchName = obj.optJSONObject("branch").optString("name");

				} else
				{
					this.commitHash = obj.optString("latestCommit");
					this.branchName = obj.optString("id");
				}
			}
		}

		public String getCommitHash()
		{
			return this.commitHash;
		}

		public String getRepositoryName()
		{
			return this.repositoryName;
		}

		public String getBranchName()
		{
			return this.branchName;
		}
	}

	/**
	 * closedBy, mergeCommitHash, isSourceBranchClosed and links are set only in the "source"
	 * branch. For the other shape they stay null, null, false and an empty map.
	 */
	private final String title;
	private final String state;
	private String description;
	private boolean isSourceBranchClosed;
	private final String pullRequestId;
	private String mergeCommitHash;
	private final String createdOn;
	private final String updatedOn;
	private final Author author;
	private Author closedBy;
	private final CommitInfo sourceCommitInfo;
	private final CommitInfo destinationCommitInfo;
	private Map<String, String> links = new HashMap<String, String>();

	public PullRequest(JSONObject obj)
	{
		// optString gives "" rather than null for a missing key, and turns a numeric id into text.
		this.pullRequestId = obj.optString("id");
		this.title = obj.optString("title");
		this.state = obj.optString("state");
		this.description = obj.optString("description");
		if (obj.optJSONObject("source") != null)
		{
			this.createdOn = obj.optString("created_on");
			this.updatedOn = obj.optString("updated_on");

			if (obj.has("close_source_branch"))
			{
				// Compares string forms, so a JSON boolean true and the string "true" both count.
				this.isSourceBranchClosed = obj.optString("close_source_branch").equals("true");
			}
			// When both keys are present, "closed" is read second and decides the flag.
			if (obj.has("closed"))
			{
				this.isSourceBranchClosed = obj.optString("closed").equals("true");
			}
			this.sourceCommitInfo = new CommitInfo(obj.optJSONObject("source"));
			this.destinationCommitInfo = new CommitInfo(obj.optJSONObject("destination"));
			if (obj.optJSONObject("merge_commit") != null)
				this.mergeCommitHash = obj.optJSONObject("merge_commit").optString("hash");

			this.author = new Author(obj.optJSONObject("author"));
			// An Author is always created. Without closed_by, getClosedBy returns an object whose
			// fields are all null rather than null itself.
			this.closedBy = new Author(obj.optJSONObject("closed_by"));
			JSONObject linksObj = obj.optJSONObject("links");
			if (linksObj != null)
			{
				this.links = LinksParser.parse(linksObj);
			}
		} else
		{
			this.createdOn = obj.optString("createdDate");
			this.updatedOn = obj.optString("updatedDate");
			this.sourceCommitInfo = new CommitInfo(obj.optJSONObject("fromRef"));
			this.destinationCommitInfo = new CommitInfo(obj.optJSONObject("toRef"));
			this.author = new Author(obj.optJSONObject("author"));

		}
	}

	public String getState()
	{
		return this.state;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getDescription()
	{
		return this.description;
	}

	public boolean isIsSourceBranchClosed()
	{
		return this.isSourceBranchClosed;
	}

	public String getPullRequestId()
	{
		return this.pullRequestId;
	}

	public String getMergeCommitHash()
	{
		return this.mergeCommitHash;
	}

	public String getCreatedOn()
	{
		return this.createdOn;
	}

	public String getUpdatedOn()
	{
		return this.updatedOn;
	}

	public Author getAuthor()
	{
		return this.author;
	}

	public Author getClosedBy()
	{
		return this.closedBy;
	}

	public CommitInfo getSourceCommitInfo()
	{
		return this.sourceCommitInfo;
	}

	public CommitInfo getDestinationCommitInfo()
	{
		return this.destinationCommitInfo;
	}

	public Map<String, String> getLinks()
	{
		return this.links;
	}
}
