/*
 * Counts chunks, processed files and bytes for one job, and pushes a Progress snapshot to the
 * endpoint server at most once every five seconds, saving the search state after each push. Folder
 * state objects reach it through a ProgressAccumulatorHolder and call addMoreChunks, chunkComplete
 * or chunkCompleteWithError, and fileProcessed; only fileProcessed can trigger a send. The send
 * and save run asynchronously and need the manager and client factory, which are transient, so
 * setServerCon must be called after deserialization before any file is processed or save is
 * called.
 */
package com.zenrelix.ascema.core.jobrunner.pauseresume;

import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.Progress;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class ProgressAccumulator implements Serializable{

	private static final long serialVersionUID = 1L;

	private String managerUUID;
	private String taskId;
	private int numChunks;
	private int numChunksComplete;
	private int numChunksCompleteWithError;
	private long totalFiles;
	/**
	 * Not transient, so after a resume the reported duration still counts from when the
	 * accumulator was first created.
	 */
	private long startMillis = Instant.now().toEpochMilli();
	private long totalBytes;
	
	private transient ISearchStateManager manager;

	private static final long TIME_BETWEEN_SENDS_SECONDS = 5;

	/**
	 * Time of the last progress send. Progress data is sent at most once every
	 * TIME_BETWEEN_SENDS_SECONDS seconds.
	 */
	private LocalDateTime lastSent;

	private transient IEndpointClientFac serverCon;
	
	public ProgressAccumulator() {
		
	}

	/**
	 * Accumulate progress reports from workers and report the total to the manager.
	 */
	public ProgressAccumulator(ISearchStateManager mgr, IEndpointClientFac serverCon, Job job) {
		this.manager = mgr;
		this.taskId = job.getTaskInstanceId();
		this.managerUUID = job.getManagerUUID();
		this.numChunks = 0;
		this.serverCon = serverCon;
		// Starting lastSent at construction time means the first send happens only once more than
		// five seconds have passed.
		this.lastSent = LocalDateTime.now();
	}
	
	public void setServerCon(ISearchStateManager mgr, IEndpointClientFac serverCon) {
		this.manager = mgr;
		this.serverCon = serverCon;
		
	}

	long getTotalFiles() {
		return totalFiles;
	}

	/**
	 * All counter changes lock this object, so increments from concurrent workers are not lost.
	 */
	synchronized void addMoreChunks(int i) {
		numChunks += i;
	}

	synchronized void chunkCompleteWithError() {
		numChunksComplete++;
		numChunksCompleteWithError++;
	}

	synchronized void chunkComplete() {
		numChunksComplete++;
	}

	synchronized void fileProcessed(long sizeInBytes) {
		totalFiles++;
		totalBytes += sizeInBytes;
		// Runs under the same lock as the counter update, so the time check and the lastSent
		// update happen together and only one caller per window starts a send.
		reportProgress();
	}

	private void reportProgress() {
		LocalDateTime now = LocalDateTime.now();
		// The test is strictly after: with lastSent at 10:00:00, a file at exactly 10:00:05 sends
		// nothing, while one at 10:00:05.001 sends.
		if (lastSent.plus(Duration.ofSeconds(TIME_BETWEEN_SENDS_SECONDS)).isBefore(now)) {
			this.lastSent = now;
			// The returned future is dropped, so the caller never learns whether the send or save
			// failed.
			CompletableFuture.supplyAsync(() -> {
				Progress p = getProgress();
				Optional<IEndpointClient> opt = serverCon.getClient();
				// Without a client the server update is skipped, but the state is still saved
				// below.
				if (opt.isPresent()) {
					opt.get().updateJobProgress(managerUUID, taskId, p);
				}
				// file processed progress is a significant state change. Force save to disk.
				save();
				return true;
			});
		}
		
	}

	public Progress getProgress() {
		
		long now = Instant.now().toEpochMilli();
		long diff = now-this.startMillis;
		// Whole seconds, truncated: 12 999 ms elapsed gives 12.
		long duration = diff/1000;
		Progress p;

		if (numChunks > 0) {
			// Integer percent, truncated: 3 of 7 chunks gives 300 / 7 = 42.
			p = new Progress(totalFiles, totalBytes, numChunksComplete*100/numChunks, duration);
		} else {
			// With no chunks registered this reports 0 percent and avoids dividing by zero.
			p = new Progress(totalFiles, totalBytes, 0, duration);
		}
		p.setTotalChunks(numChunks);
		p.setChunksComplete(numChunksComplete);
		p.setChunksCompleteWithError(numChunksCompleteWithError);
		return p;
	}

	@Override
	public String toString() {
		return "ProgressAccumulator{" + "numChunks=" + numChunks + ", numChunksComplete=" + numChunksComplete + ", numChunksCompleteWithError=" + numChunksCompleteWithError + ", totalFiles=" + totalFiles + ", totalBytes=" + totalBytes + ", lastSent=" + lastSent + '}';
	}

	void save() {
		manager.save();
	}

}
