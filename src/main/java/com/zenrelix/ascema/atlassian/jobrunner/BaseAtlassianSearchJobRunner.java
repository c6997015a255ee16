/*
 * Shared base for the per-product Atlassian search runners. It loads the cloud credentials once at
 * construction, for subclasses to use, and records a lost connection so the parent search runner
 * can tell that this product's part ended that way.
 */
package com.zenrelix.ascema.atlassian.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.IStoppable;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.util.Optional;
import java.util.logging.Logger;

public abstract class BaseAtlassianSearchJobRunner extends BaseSearchJobRunner implements IStoppable {

	private static final Logger LOG = Logger.getLogger(BaseAtlassianSearchJobRunner.class.getName());

	protected CloudCredentials credentials;

	/**
	 *
	 * @param wp the work package
	 */
	public BaseAtlassianSearchJobRunner(WorkPackage wp) {
		// Optional.get throws NoSuchElementException when the command has no common filter.
		super(wp, wp.job().command().getCommonFilter().get());
		Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
		if (opt.isPresent()) {
			// Without stored credentials, empty ATLASSIAN credentials are used so that subclasses
			// still get an object.
			credentials = opt.get();
		} else {
			LOG.warning("no credentials set in atlassian");
			credentials = CloudCredentials.createEmptyCredentials(DeviceType.ATLASSIAN);
		}
	}

	/**
	 * Set once this product lost its connection: the job then ends through the lost-connection
	 * stop, not as done (AtlassianSearchJobRunner).
	 */
	volatile boolean lostConnection;

	@Override
	public void onNoCloudConnection(String reason) {
		// The flag is set before the inherited handling runs. It is volatile because a pool thread
		// writes it and the parent runner's thread reads it after waiting on the futures.
		lostConnection = true;
		super.onNoCloudConnection(reason);
	}

	@Override
	public void stop(StopReason sr, String s) {
		// Both stop paths go through the same stopJob.
		this.stopJob(sr, s);
	}

}
