/*
 * Groups the root folders of one search location under a name, each root being a SearchFolderState
 * tree that shares the given progress holder. Roots are kept in a concurrent map by name, and each
 * newly added root registers one chunk with the accumulator. A top level is complete when all of
 * its roots are complete, and one with no roots counts as complete.
 */
package com.zenrelix.ascema.core.jobrunner.pauseresume;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class TopLevel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Name of the single root created by SearchState.addTopLevelWithSingleRoot.
	 */
	public static final String DUMMY_ROOT = "dummy";
	private final String name;
	private ProgressAccumulatorHolder progress;
	private final Map<String, SearchFolderState> roots = new ConcurrentHashMap<>();
	
	public TopLevel() {
		this.name = "";
	}

	/**
	 *
	 * @param name          eg. "C:\"
	 * @param progress      holder of the shared progress accumulator
	 */
	public TopLevel(String name, ProgressAccumulatorHolder progress) {
		this.name = name;
		this.progress = progress;
	}

	/**
	 * An existing name returns the stored root and registers no further chunk.
	 */
	public SearchFolderState addOrGetRootFolder(String name) {
		if (roots.containsKey(name)) {
			return roots.get(name);
		} else {
			SearchFolderState ret = new SearchFolderState(name, progress);
			roots.put(name, ret);
			return ret;
		}

	}

	/**
	 * Returns one of the root folders, if there is any.
	 */
	public Optional<SearchFolderState> getFirstRoot() {
		if (!roots.isEmpty()) {
			// ConcurrentHashMap has no insertion order, so with several roots the one returned is
			// not specified; with the single dummy root it is always that one.
			return Optional.of(roots.entrySet().iterator().next().getValue());
		}
		return Optional.empty();
	}
	
	public Optional<SearchFolderState> getRoot(String name) {
		if (roots.containsKey(name)) {
			return Optional.of(roots.get(name));
		}
		return Optional.empty();
	}

	public String getName() {
		return name;
	}

	public boolean isComplete() {
		for (SearchFolderState s : this.roots.values()) {
			if (!s.isComplete()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Equality covers the name and, recursively, the roots, but not the holder.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 89 * hash + Objects.hashCode(this.name);
		hash = 89 * hash + Objects.hashCode(this.roots);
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
		final TopLevel other = (TopLevel) obj;
		if (!Objects.equals(this.name, other.name)) {
			return false;
		}
		if (!Objects.equals(this.roots, other.roots)) {
			return false;
		}		
		return true;
	}

}
