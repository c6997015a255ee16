/*
 * Holds one SearchState per task instance id in memory and mirrors it to one Java-serialized file
 * per task in the pause folder. getState looks in memory, then on disk, then builds a new state,
 * and always registers the result in memory. save writes every in-memory state to its file. done
 * and removeCanceled both drop the state from memory and delete its file.
 */
package unnamed;

import com.zenrelix.ascema.core.jobrunner.pauseresume.ISearchStateManager;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchState;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.domain.Job;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the state of every search by task instance id, and in the working folder's pause folder,
 * so a paused search (also one paused before a restart) resumes where it stopped.
 */
public class SearchStateManager implements ISearchStateManager {

    private static final Logger LOG = LogManager.getLogger();
    private static final SearchStateManager instance = new SearchStateManager();

    /**
     * Concurrent map; getState, save and forget also take the instance lock around their map and
     * file work.
     */
    private final Map<String, SearchState> states = new ConcurrentHashMap<>();

    public static SearchStateManager getInstance() {
        return instance;
    }

    /**
     * The saved state of the job's search, or a new one.
     */
    @Override
    public synchronized SearchState getState(IEndpointClientFac con, Job job) {
        String taskId = job.getTaskInstanceId();
        // A state file is read only when the task is not in memory, for example on the first
        // request after a restart.
        SearchState state = states.get(taskId);
        if (state == null) {
            state = load(taskId);
        }
        if (state == null) {
            state = new SearchState(this, con, job);
        } else {
            LOG.info("Resuming search {}", taskId);
            // Reattaches this manager and the current connection to the state that was found.
            state.setServerCon(this, con);
        }
        states.put(taskId, state);
        return state;
    }

    @Override
    public void done(String taskId) {
        forget(taskId);
    }

    @Override
    public void removeCanceled(String taskId) {
        forget(taskId);
    }

    /**
     * Writes every known search state to the pause folder.
     */
    @Override
    public synchronized void save() {
        for (Map.Entry<String, SearchState> e : states.entrySet()) {
            // One file per task, overwritten on each save; a failure on one task is logged and the
            // loop goes on to the next.
            try (OutputStream os = Files.newOutputStream(fileFor(e.getKey()));
                    ObjectOutputStream out = new ObjectOutputStream(os)) {
                out.writeObject(e.getValue());
            } catch (IOException ex) {
                LOG.warn("Failed to save search state {}: {}", e.getKey(), ex.getMessage());
            }
        }
    }

    private synchronized void forget(String taskId) {
        states.remove(taskId);
        try {
            // Deleting a file that was never saved is not an error.
            Files.deleteIfExists(fileFor(taskId));
        } catch (IOException ex) {
            LOG.warn("Failed to delete search state {}: {}", taskId, ex.getMessage());
        }
    }

    private SearchState load(String taskId) {
        Path file = fileFor(taskId);
        // No file means no saved state, so getState builds a new one.
        if (!Files.exists(file)) {
            return null;
        }
        try (InputStream is = Files.newInputStream(file);
                ObjectInputStream in = new ObjectInputStream(is)) {
            return (SearchState) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            LOG.warn("Failed to read search state {}: {}", taskId, ex.getMessage());
            return null;
        }
    }

    private static Path fileFor(String taskId) {
        // Task id T1 maps to T1.state in the pause folder; the id is used in the file name as it
        // is.
        return Paths.get(WorkingFolder.getPauseResumeFolder(), taskId + ".state");
    }
}
