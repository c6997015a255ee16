/*
 * Root of the serializable state for one search job. It maps top-level names to TopLevel trees and
 * owns the single ProgressAccumulator, passing itself to each TopLevel as the holder so that every
 * folder below reports into that one accumulator. After deserialization, setServerCon restores the
 * manager and client factory so that sends and saves can resume. The search counts as complete
 * when every top level is complete, which is also true when there are none.
 */
package com.zenrelix.ascema.core.jobrunner.pauseresume;

import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.Progress;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class SearchState implements Serializable, ProgressAccumulatorHolder {

	private static final long serialVersionUID = 1L;

	private Map<String, TopLevel> topLevels;
	private String taskUUID;
	private ProgressAccumulator progressReporter;

	public SearchState() {
		
	}
	
	@Override
	public ProgressAccumulator getAccumulator() {
		return progressReporter;
	}

	public SearchState(ISearchStateManager mgr, IEndpointClientFac serverCon, Job job) {
		this.taskUUID = job.getTaskInstanceId();
		this.progressReporter = new ProgressAccumulator(mgr, serverCon, job);
		this.topLevels = new ConcurrentHashMap<>();
	}

	/**
	 * Returns the entry already stored under the name, or creates one; a new TopLevel registers no
	 * chunks until root folders are added to it.
	 */
	public TopLevel addOrGetTopLevel(String name) {
		if (topLevels.containsKey(name)) {
			return topLevels.get(name);
		}
		TopLevel tl = new TopLevel(name, this);
		topLevels.put(name, tl);
		return tl;
	}

	/**
	 * Creates a top level with a single dummy root folder.
	 */
	public TopLevel addTopLevelWithSingleRoot(String name) {
		if (topLevels.containsKey(name)) {
			return topLevels.get(name);
		}
		TopLevel tl = new TopLevel(name, this);
		// The dummy root registers one chunk and is added before the top level is placed in the
		// map.
		tl.addOrGetRootFolder(TopLevel.DUMMY_ROOT);
		topLevels.put(name, tl);
		return tl;
	}

	public Optional<TopLevel> get(String name) {
		if (topLevels.containsKey(name)) {
			return Optional.of(topLevels.get(name));
		}
		return Optional.empty();
	}

	public String getTaskUUID() {
		return taskUUID;
	}

	public Progress getProgress() {
		return this.progressReporter.getProgress();
	}

	public void setServerCon(ISearchStateManager mgr, IEndpointClientFac serverCon) {
		this.progressReporter.setServerCon(mgr, serverCon);
	}
	
	public boolean isComplete() {
		// Returns true for an empty map, because anyMatch on an empty stream is false.
		return !topLevels.values().stream().anyMatch(tl -> !tl.isComplete());
	}
}
