/*
 * Reports the stored classification model's timestamp to the server and swaps in new models that
 * arrive as events. The constructor hands one task to a single-thread executor. That task
 * registers this object on the shared event bus, waits for an endpoint client, and sends the
 * timestamp. A ClassificationModelEvent then replaces the stored model through
 * notifyModelAvailable, and shutdown unregisters from the bus and stops the executor.
 */
package unnamed;

import com.zenrelix.ascema.core.events.ClassificationModelEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.ClassificationLookup;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClassificationModelSync
{
  private static final Logger logger = Logger.getLogger(ClassificationModelSync.class.getName());

  private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();


  public ClassificationModelSync(IServerConnection serverConnection)
  {
    executor.execute(() -> {

      // Registration happens inside the task, so events posted before the executor runs it are not
      // delivered to this object.
      EventBus.eventBus.register(ClassificationModelSync.this);

      Optional<IEndpointClient> optional = serverConnection.getClientOrWait();

      // With no client, the timestamp is not sent, and nothing here retries.
      if (optional.isPresent()){
        ClassificationLookup lookup = ClassificationLookup.getInstance();

        // Send our model data timestamp:
        long timestamp = lookup.getStoreTimestamp();
        // The long is read as seconds since the epoch only to log it readably; the raw value is
        // what is sent.
        Instant instant = Instant.ofEpochSecond(timestamp);
        logger.log(Level.INFO, "Sending our model timestamp {0}", instant.toString());
        optional.get().sendClassificationModelNumber(timestamp);
      }


    });

  }


  @Subscribe
  public void notifyModelAvailable(ClassificationModelEvent classificationModelEvent)
  {
    // Runs on the thread that posts the event, not on this class's executor.
    ClassificationLookup.getInstance().replaceStore(classificationModelEvent.getModel());
  }

  /**
   * shutdownNow interrupts the executor's thread, which may still be inside getClientOrWait.
   */
  public final void shutdown()
  {
    EventBus.eventBus.unregister(this);
    executor.shutdownNow();
  }

}
