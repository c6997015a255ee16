/*
 * Routes an Office 365 perform or undo request to the actionator for one area: OneDrive or
 * SharePoint, mail, or calendar. Both public methods build a default result, open a fresh
 * O365Client and check that the request names an area. They then filter the action collection by
 * each area in turn. A branch runs only when its area equals the area in the ActionData and the
 * collection holds actions for it. The work package and both stores are shared through the fields
 * with whichever sub-actionator is created, together with the connected client.
 */
package com.zenrelix.ascema.o365.jobrunner;

import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.o365.jobrunner.calendar.CalendarActionator;
import com.zenrelix.ascema.o365.jobrunner.drive.DriveAndSharepointActionator;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.o365.jobrunner.outlook.OutlookActionator;

import java.util.List;
import java.util.logging.Logger;

/**
 * Stateless apart from the constructor's collaborators, so one instance can serve both the perform
 * and the undo path.
 */
public class O365Actionator {

	private final static Logger LOG = Logger.getLogger(O365Actionator.class.getName());

	private final WorkPackage wp;
	private final IActionsPerformedStore store;
	private final O365PermissionUndoStore permissionsUndoStore;

	public O365Actionator(WorkPackage wp, IActionsPerformedStore store, O365PermissionUndoStore permissionsUndoStore) {
		this.wp = wp;
		this.store = store;
		this.permissionsUndoStore = permissionsUndoStore;
	}

	/**
	 * Applies the actions for the area named in ad. For example, with area O365_MAIL, two mail
	 * actions and one OneDrive action, the OneDrive test fails on area, so only OutlookActionator
	 * runs, with the two mail actions. If the named area has no actions, no branch runs and the
	 * pre-built result is returned unchanged.
	 */
	public ActionResult doActionFromPathAndConfirmPath(String originalTaskTemplateId,
			ActionCollection actionsCollection, ActionData ad) {
		// Default result, labelled with the OneDrive area whatever the real area is; it is what
		// callers get on early failure or when no branch matches.
		ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE), true,
				actionsCollection.getActions(), ad.filePath());
		O365Client client = new O365Client();
		// The area check runs before connecting, so a request with no area fails without
		// contacting Office 365.
		if (ad.area() == null) {
			ret.fail("area not specified");
			return ret;
		}
		// area is dereferenced by every branch below, which is why the null check must come first.
		CloudPlatformAreaType area = ad.area().getCloudAreaType();
		// Connecting may fail quietly; isConnected is the only signal, so no sub-actionator is
		// ever handed an unconnected client.
		client.connect();
		if (!client.isConnected()) {
			LOG.warning("Failed to connect to office 365 - not running undoAction job");
			ret.fail("Failed to connect to office 365");
			return ret;
		}
		List<Action> actions = actionsCollection
				.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE));

		// Each branch overwrites ret, but at most one area can equal the single requested area, so
		// at most one branch replaces the default.
		if (area.equals(CloudPlatformAreaType.O365_ONE_DRIVE) && !actions.isEmpty()) {
			DriveAndSharepointActionator drive = new DriveAndSharepointActionator(CloudPlatformAreaType.O365_ONE_DRIVE,
					wp, store, permissionsUndoStore, client);
			ret = drive.doActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
		}

		actions = actionsCollection.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_SHAREPOINT));
		if (area.equals(CloudPlatformAreaType.O365_SHAREPOINT) && !actions.isEmpty()) {
			DriveAndSharepointActionator drive = new DriveAndSharepointActionator(CloudPlatformAreaType.O365_SHAREPOINT,
					wp, store, permissionsUndoStore, client);
			ret = drive.doActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
		}

		actions = actionsCollection
				.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL));
		if (area.equals(CloudPlatformAreaType.O365_MAIL) && !actions.isEmpty()) {
			OutlookActionator outlook = new OutlookActionator(wp, store, client);
			ret = outlook.doActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
		}
		
		actions = actionsCollection
				.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR));
		if (area.equals(CloudPlatformAreaType.O365_CALENDAR) && !actions.isEmpty()) {
			CalendarActionator cal = new CalendarActionator(wp, store, client);
			ret = cal.doActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
		}
		
		return ret;
	}

	/**
	 * Mirror of the perform path that calls each sub-actionator's undo method. The default result
	 * carries false instead of true.
	 */
	public ActionResult undoActionFromPathAndConfirmPath(String originalTaskTemplateId,
			ActionCollection actionsCollection, ActionData ad) {
		ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE), false,
				actionsCollection.getActions(), ad.filePath());
		O365Client client = new O365Client();
		// Here the connection is attempted before the area is checked, so a request with a missing
		// area still opens a client before failing.
		client.connect();
		if (!client.isConnected()) {
			LOG.warning("Failed to connect to office 365 - not running undoAction job");
			ret.fail("Failed to connect to office 365");
			return ret;
		}
		if (ad.area() == null) {
			ret.fail("no area");
			return ret;
		}
		CloudPlatformAreaType area = ad.area().getCloudAreaType();

		List<Action> actions = actionsCollection
				.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE));
		if (area.equals(CloudPlatformAreaType.O365_ONE_DRIVE) && !actions.isEmpty()) {
			DriveAndSharepointActionator drive = new DriveAndSharepointActionator(CloudPlatformAreaType.O365_ONE_DRIVE,
					wp, store, permissionsUndoStore, client);
			ret = drive.undoActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
		}

		actions = actionsCollection.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_SHAREPOINT));
		if (area.equals(CloudPlatformAreaType.O365_SHAREPOINT) && !actions.isEmpty()) {
			DriveAndSharepointActionator drive = new DriveAndSharepointActionator(CloudPlatformAreaType.O365_SHAREPOINT,
					wp, store, permissionsUndoStore, client);
			ret = drive.undoActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
		}

		actions = actionsCollection
				.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_MAIL));
		if (area.equals(CloudPlatformAreaType.O365_MAIL) && !actions.isEmpty()) {
			OutlookActionator outlook = new OutlookActionator(wp, store, client);
			ret = outlook.undoActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
		}
		
		actions = actionsCollection
				.getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR));
		if (area.equals(CloudPlatformAreaType.O365_CALENDAR) && !actions.isEmpty()) {
			CalendarActionator cal = new CalendarActionator(wp, store, client);
			ret = cal.undoActionFromPathAndConfirmPath(originalTaskTemplateId, ad, actions);
		}
		return ret;
	}

}
