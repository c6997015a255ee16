/*
 * Starts one CalendarIterator on the inherited executor for each distinct calendar of the given
 * groups and then of the given users, each with its own pause/resume folder state taken from
 * topLevel. The runner passes itself as the iterators' callback. It then waits for every submitted
 * job and shuts the executor down.
 */
package com.zenrelix.ascema.o365.jobrunner.calendar;

import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.o365.jobrunner.BaseO365JobRunner;
import com.zenrelix.ascema.o365.jobrunner.O365Actionator;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.microsoft.graph.beta.models.Calendar;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class CalendarSearchRunner extends BaseO365JobRunner implements Runnable {

    private static final Logger LOG = Logger.getLogger(CalendarSearchRunner.class.getName());

    private final List<User> users;
    private final List<Group> groups;

    private final TopLevel topLevel;

    public CalendarSearchRunner(WorkPackage wp, O365Client client, O365Actionator actionator, List<User> users, List<Group> groups, TopLevel topLevel) {
        super(wp, client, actionator);
        this.users = users;
        this.groups = groups;

        this.topLevel = topLevel;
    }

    @Override
    public void run() {
        // Used only to skip calendar ids already submitted; groups are handled first, so a
        // calendar seen under both a group and a user is iterated once, under the group.
        Map<String, Calendar> idToCalendar = new HashMap<>();

        for (Group g : groups) {
            UserOrGroup ug = new UserOrGroup(g);
            List<Calendar> cals = client.getCalendars(ug);
            for (Calendar cal : cals) {
                if (!idToCalendar.containsKey(cal.getId())) {
                    // Group state keys are "group" plus the group id, "_" and the calendar id, so
                    // group g1 with calendar c1 gives "groupg1_c1"; user keys at the user loop
                    // omit the "group" prefix.
                    CalendarIterator iter = new CalendarIterator(client, ug, cal, sleepBetweenFilesMs, this, searchCommon, topLevel.addOrGetRootFolder("group" + g.getId() + "_" + cal.getId()));
                    allJobs.add(Pair.of(executor.submit(iter), iter));

                    idToCalendar.put(cal.getId(), cal);
                }
            }
        }

        for (User user : users) {
            UserOrGroup ug = new UserOrGroup(user);
            List<Calendar> cals = client.getCalendars(ug);
            for (Calendar cal : cals) {
                if (!idToCalendar.containsKey(cal.getId())) {
                    CalendarIterator iter = new CalendarIterator(client, ug, cal, sleepBetweenFilesMs, this, searchCommon, topLevel.addOrGetRootFolder(user.getId() + "_" + cal.getId()));
                    allJobs.add(Pair.of(executor.submit(iter), iter));

                    idToCalendar.put(cal.getId(), cal);
                }
            }
        }

        idToCalendar.clear();

        // Waits on the jobs in submission order; an interrupted or failed job is logged and the
        // wait moves on to the next.
        allJobs.forEach(f -> {
            try {
                f.getKey().get();
            } catch (InterruptedException | ExecutionException ex) {
                LOG.log(Level.WARNING, null, ex);
            }
        });

        // Reached only after every job has been waited on.
        executor.shutdown();
        LOG.log(Level.INFO, "Finished calendar Search");
    }

}
