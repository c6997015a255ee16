/*
 * Drives the agent's job handling in tests without a real server. The constructor starts the event
 * bus and builds AppComponents on a proxy IServerConnection whose Optional-returning methods hand
 * out a proxy IEndpointClient. Both proxies route through answer, which queues sent results and
 * job-state updates, and also queues every other call made on the client. Tests post work with
 * send or ask, then block on call, result, await or resultsUntilDone until the agent's threads
 * have reported. Entries skipped while searching a queue are consumed and lost, and close stops
 * only AppComponents.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.fail;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.JobsAvailableEvent;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.domainmodelpublic.Confidence;
import com.zenrelix.ascema.domainmodelpublic.pattern.PatternContextWords;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.EndpointSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.persist.DerbyDbManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The server's side for job tests: a fresh event bus and the AppComponents the agent wires to its
 * connection, here one whose client records every result and job state the agent sends.
 */
final class JobHarness implements AutoCloseable {

    /**
     * One updateJobState call as answer queues it: the job's task instance id, the reported state
     * and the progress.
     */
    record State(String task, JobState state, Progress progress) {
    }

    /** Any other call on the client: a monitor's answer (users, items, connection status …). */
    record Call(String method, Object[] args) {
    }

    /**
     * Filled by answer on whichever thread the agent calls from and polled by the test thread, so
     * each reader waits up to its timeout instead of racing the agent.
     */
    final BlockingQueue<BaseResult> results = new LinkedBlockingQueue<>();
    final BlockingQueue<State> states = new LinkedBlockingQueue<>();
    final BlockingQueue<Call> calls = new LinkedBlockingQueue<>();
    private final AppComponents components;

    static {
        // A temporary user.home is in place only while setBasePathForTesting runs, once per class
        // load, and the real value is restored right after.
        String home = System.getProperty("user.home");
        try {
            System.setProperty("user.home", Files.createTempDirectory("agenthome").toString());
        } catch (java.io.IOException ex) {
            // A failed temp directory aborts class initialisation, so every test using the harness
            // errors.
            throw new IllegalStateException(ex);
        }
        WorkingFolder.setBasePathForTesting();
        System.setProperty("user.home", home);
        DerbyDbManager.setIsInMemory(true); // the file caches' store, else "db" in the current folder
        // Set only when absent, so a value already set by another test in the same JVM is kept.
        if (System.getProperty(GeneralStringEncryption.PASSWORD_PROPERTY) == null) {
            System.setProperty(GeneralStringEncryption.PASSWORD_PROPERTY, "shared-with-the-server"); // stored cloud credentials
        }
    }

    JobHarness() {
        // Started before AppComponents is built, since send and ask post through
        // EventBus.eventBus.
        EventBus.start();
        ClassLoader cl = getClass().getClassLoader();
        // The client's handler gets a null client, so its unmatched calls are recorded in calls
        // and its Optional methods return empty.
        Object client = Proxy.newProxyInstance(cl, new Class<?>[]{IEndpointClient.class}, (p, m, a) -> answer(p, m, a, null));
        // The connection's handler gets the client, so its Optional-returning methods yield
        // Optional.of(client) and its other unmatched calls go unrecorded.
        components = new AppComponents((IServerConnection) Proxy.newProxyInstance(cl, new Class<?>[]{IServerConnection.class},
                (p, m, a) -> answer(p, m, a, client)));
    }

    /**
     * Shared handler of both proxies: it records sendResult and updateJobState from either one and
     * makes hashCode and equals identity-based, so each proxy equals only itself. Otherwise the
     * return type decides the result: a boolean method returns true, an Optional one returns
     * Optional.of(client) on the connection and Optional.empty() on the client, and anything else
     * returns null.
     */
    private Object answer(Object proxy, Method m, Object[] args, Object client) {
        switch (m.getName()) {
            case "sendResult" -> results.add((BaseResult) args[0]);
            case "updateJobState" -> states.add(new State(((Job) args[0]).getTaskInstanceId(), (JobState) args[1], (Progress) args[2]));
            case "hashCode" -> {
                return System.identityHashCode(proxy);
            }
            case "equals" -> {
                return proxy == args[0];
            }
            default -> {
                // Only calls on the client are kept, because on the connection client is non-null.
                if (client == null) {
                    calls.add(new Call(m.getName(), args));
                }
            }
        }
        if (m.getReturnType() == Optional.class) {
            return Optional.ofNullable(client);
        }
        return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
    }

    /** Posts the job as the JMS client does on JOB_AVAILABLE. */
    void send(BaseCommand command, String task) {
        // The task name is passed for both identifiers of the single job, and the event's second
        // argument is left null.
        EventBus.eventBus.post(new JobsAvailableEvent(List.of(Job.createForUnitTests(command, task, task)), null));
    }

    /** The next call of that client method, skipping others. */
    Call call(String method) throws InterruptedException {
        // Each poll waits up to 60 seconds afresh, so several unrelated calls can stretch the
        // wait. Non-matching calls are removed and are no longer seen by a later call or ask.
        for (Call c; (c = calls.poll(60, TimeUnit.SECONDS)) != null;) {
            if (c.method().equals(method)) {
                return c;
            }
        }
        // fail always throws, so the return only satisfies the method's return type.
        return fail(method + " never called");
    }

    /**
     * Posts a monitor request until the running monitor answers it with that client method: after
     * SET_CLOUD_CREDENTIALS the monitor starts once the credentials are stored.
     */
    Call ask(Object request, String method) throws InterruptedException {
        // Up to 60 rounds: each round reposts the request and then reads calls with a one-second
        // poll, so a request posted before the monitor runs is repeated. Non-matching calls are
        // discarded.
        for (int i = 0; i < 60; i++) {
            EventBus.eventBus.post(request);
            for (Call c; (c = calls.poll(1, TimeUnit.SECONDS)) != null;) {
                if (c.method().equals(method)) {
                    return c;
                }
            }
        }
        return fail(method + " never called");
    }

    <T extends BaseResult> T result(Class<T> type) throws InterruptedException {
        // A poll that times out yields null, which assertInstanceOf rejects, so a missing result
        // fails after 60 seconds, as does a result of another type.
        return assertInstanceOf(type, results.poll(60, TimeUnit.SECONDS));
    }

    /** Waits for the job to report the state; fails on any other end state. */
    State await(String task, JobState state) throws InterruptedException {
        for (State s; (s = states.poll(60, TimeUnit.SECONDS)) != null;) {
            // States of other tasks are dropped. A finished state other than the wanted one ends
            // the wait with a failure: waiting for a non-finished state and receiving DONE fails
            // with "task ended DONE".
            if (s.task().equals(task) && (s.state() == state || s.state().isFinished())) {
                return s.state() == state ? s : fail(task + " ended " + s.state());
            }
        }
        return fail(task + " never reached " + state);
    }

    /** Every result the job sent, once it reports DONE. */
    List<BaseResult> resultsUntilDone(String task) throws InterruptedException {
        await(task, JobState.DONE);
        // Only results still queued are returned; those already taken by result, or sent after
        // this drain, are not included.
        return drain();
    }

    List<BaseResult> drain() {
        List<BaseResult> all = new ArrayList<>();
        // drainTo does not block, so an empty queue gives an empty list.
        results.drainTo(all);
        return all;
    }

    /**
     * Include and exclude paths are passed as strings. Each pattern string goes in as both of
     * addPattern's first two arguments, at LOW confidence with 1 and no context words. The two
     * flags are false and the remaining four parts null, and with no patterns the filter gets
     * none.
     */
    static UnifiedSearchConfiguration search(List<Path> include, List<Path> exclude, String... patterns) {
        SearchFilterCommon common = new SearchFilterCommon();
        for (String p : patterns) {
            common.addPattern(p, p, Confidence.LOW, 1, PatternContextWords.empty());
        }
        return new UnifiedSearchConfiguration(common, new EndpointSearchConfiguration(include.stream().map(Path::toString).toList(),
                exclude.stream().map(Path::toString).toList(), false, false), null, null, null, null);
    }

    @Override
    public void close() {
        // Only AppComponents stops listening; the event bus started in the constructor keeps
        // running.
        components.stopListening();
    }
}
