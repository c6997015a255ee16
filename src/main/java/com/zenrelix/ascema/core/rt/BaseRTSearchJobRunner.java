/*
 * Base class for real-time search jobs. It submits each monitor thread to its own executor and
 * keeps the thread together with its Future, so the job can wait on all of them or stop all of
 * them; watchers are tracked in a separate list as well. The constructor requires the job's
 * command to be an RTCommand with a common filter present, and it records whether the search
 * patterns include metadata patterns. stopJob signals every watcher and submitted thread, then
 * interrupts the pool before passing the stop to the base class.
 */
package com.zenrelix.ascema.core.rt;

import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.RTCommand;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.patternmatching.internal.PatternCheckCollection;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseRTSearchJobRunner extends BaseSearchJobRunner {

	private static final Logger LOG = Logger.getLogger(BaseRTSearchJobRunner.class.getName());

	private final ExecutorService unboundExecutor;

	/**
	 * Pairs the runnable with its future: stopJob calls stop on the thread, while
	 * waitForCompletion blocks on the future.
	 */
	private record RTExecuting(IRTMonitorThread thread, Future<?> future) {

	}
	
	private final List<RTExecuting> allRtJobs;
	private final List<IWatcher> watchers = new ArrayList<>();
	protected final RTSearchConfiguration searchConfig;
	private final boolean hasMetadataPatterns;
	
	public BaseRTSearchJobRunner(WorkPackage wp) {
		super(wp, wp.job().command().getCommonFilter().get());
		ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("RT%d").build();
		// A fixed pool of Integer.MAX_VALUE threads creates a thread for each task as it arrives,
		// so no monitor waits in a queue behind another; threads are named RT0, RT1 and so on.
		unboundExecutor = Executors.newFixedThreadPool(Integer.MAX_VALUE, namedThreadFactory);
		allRtJobs = new ArrayList<>();
		this.searchConfig = ((RTCommand) wp.job().command()).getConfig();
		PatternCheckCollection pc = new PatternCheckCollection(searchCommon.getPatterns(), false);
		this.hasMetadataPatterns = !pc.getMetadataPatterns().isEmpty();
	}

	public boolean checkMetadataWhenDocumentIsEncrypted() {
		return hasMetadataPatterns;
	}
		
	/**
	 * Blocks on each future in submission order; an interruption or task failure is only logged,
	 * and the loop moves on to the next future.
	 */
	public void waitForCompletion() {
		for (RTExecuting f : allRtJobs) {
			try {
				f.future.get();
			} catch (InterruptedException | ExecutionException ex) {
				Logger.getLogger(BaseRTSearchJobRunner.class.getName()).log(Level.WARNING, ex.getMessage());
			}
		}
	}

	public void runRTThread(IRTMonitorThread thread) {
		allRtJobs.add(new RTExecuting(thread, unboundExecutor.submit(thread)));
	}

	/**
	 * Watchers also go into allRtJobs, so stopJob calls stop on each watcher twice.
	 */
	public void startWatcher(IWatcher w) {
		watchers.add(w);
		runRTThread(w);
	}

	@Override
	public void stopJob(StopReason reason, String message) {
		LOG.info("BaseRTSearchJobRunner stop");
		for (IRTMonitorThread t : watchers) {
			t.stop(reason, message);
		}
		for (RTExecuting t : allRtJobs) {
			t.thread.stop(reason, message);
		}
		// After shutdownNow the executor rejects new tasks, so runRTThread throws
		// RejectedExecutionException once the job has stopped.
		unboundExecutor.shutdownNow();
		super.stopJob(reason, message);
	}

}
