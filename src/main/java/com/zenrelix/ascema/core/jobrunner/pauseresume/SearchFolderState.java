/*
 * Tree node for one folder in a pausable search. Each node keeps its own finished flag and a
 * concurrent map of child nodes keyed by id, and passes file, row and completion events to the
 * accumulator shared through the holder. A node built by the two-argument constructor registers
 * one chunk, so each folder counts once toward the chunk total, and finishing it counts one chunk
 * done. Nodes from the no-argument constructor have no holder and skip all progress reporting.
 */
package com.zenrelix.ascema.core.jobrunner.pauseresume;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class SearchFolderState implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String id;
	private boolean complete;
	private final Map<String, SearchFolderState> children;
	/**
	 * Stored as the holder, so each call uses whichever accumulator the holder returns at that
	 * moment.
	 */
	private final ProgressAccumulatorHolder progress;

	public SearchFolderState() {
		this.children = new ConcurrentHashMap<>();
		this.progress = null;
		this.id = "";
	}
	
	SearchFolderState(String id, ProgressAccumulatorHolder progress) {
		this.children = new ConcurrentHashMap<>();
		this.id = id;
		this.complete = false;
		this.progress = progress;
		// Each new folder adds one chunk to the total that the completion percentage divides by.
		progress.getAccumulator().addMoreChunks(1);
	}

	public String getId() {
		return id;
	}

	/**
	 * Recursive: a folder counts as complete only if it is finished and its whole subtree is
	 * finished, so a finished folder with one unfinished child returns false.
	 */
	public boolean isComplete() {
		if (!this.children.isEmpty()) {
			for (SearchFolderState s : this.children.values()) {
				if (!s.isComplete()) {
					return false;
				}
			}
		}
		return complete;
	}

	/**
	 *
	 * @param OK true if search ended normally, false if it ended with an error
	 */
	public void setFolderSearchFinished(boolean OK) {
		// Sets the flag without checking its old value, so calling this twice counts the chunk as
		// complete twice.
		this.complete = true;
		if (null != this.progress) {
			if (OK) {
				progress.getAccumulator().chunkComplete();
			} else {
				progress.getAccumulator().chunkCompleteWithError();
			}
		}
	}

	/**
	 * Synchronized so that two threads asking for the same new id get one node and register one
	 * chunk, not two.
	 */
	public synchronized SearchFolderState addorGetSubFolder(String id) {
		if (this.children.containsKey(id)) {
			return this.children.get(id);
		}
		SearchFolderState ret = new SearchFolderState(id, this.progress);
		this.children.put(id, ret);		
		return ret;
	}
	
	public void fileProcessed(long size) {
		if (null != progress) {
			progress.getAccumulator().fileProcessed(size);
		}
	}
	
	public void dbRowProcessed() {
		if (null != progress) {
			// Database rows count as files of size 0, so they raise the file total that
			// getDbRowsProcessed reads but leave the byte total unchanged.
			progress.getAccumulator().fileProcessed(0);
		}
	}

	public long getDbRowsProcessed() {
		if (null != progress) {
			return progress.getAccumulator().getTotalFiles();
		}
		return 0;
	}

	public void save() {
		if (null != progress) {
			progress.getAccumulator().save();
		}
	}
	
	/**
	 * The hash and equality use id, complete and the children recursively, but ignore the holder;
	 * the value changes when a folder is marked finished.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 43 * hash + Objects.hashCode(this.id);
		hash = 43 * hash + (this.complete ? 1 : 0);
		hash = 43 * hash + Objects.hashCode(this.children);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final SearchFolderState other = (SearchFolderState) obj;
		if (this.complete != other.complete) {
			return false;
		}
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		if (!Objects.equals(this.children, other.children)) {
			return false;
		}
		return true;
	}

}
