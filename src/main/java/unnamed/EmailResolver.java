/*
 * Keeps the current user's email in a public field that a background worker fills in and server
 * change events later overwrite. The constructor starts a single-thread worker that waits 20
 * seconds, then asks the endpoint client factory for a client. While no client is present it waits
 * a further 60 seconds and tries again. Once it has a client, it requests the email with a 10
 * second timeout. An empty server answer falls back to a Windows directory lookup run through
 * PowerShell. The instance also registers on the shared event bus, so updateEmailListener replaces
 * the value whenever the server reports a change.
 */
package unnamed;

import com.zenrelix.ascema.core.events.EmailChangedOnServerEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.endpointcommon.messages.ServerReplyMessage;
import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resolves the users email.
 */
public class EmailResolver {

    public static final Logger log = Logger.getLogger(EmailResolver.class.getName());
    /**
     * Both the worker thread and event bus callbacks write this, and whichever writes last decides
     * the value.
     */
    public String email = "";
    public final ExecutorService executor ;
    public final IEndpointClientFac clientFactory;
    
    /**
     * The worker checks this only at the top of each retry pass, so it matters only while the
     * worker is still looping.
     */
    public volatile boolean stopped = false;

    /*
    this will update the cached value
    */
    @Subscribe
    public void updateEmailListener(EmailChangedOnServerEvent event) {
        email = event.getEmail();
        log.log(Level.INFO, "set email {0}", email);
    }
    
    public EmailResolver(
            IEndpointClientFac clientFactory) {
        this.clientFactory = clientFactory;
        this.executor = Executors.newFixedThreadPool(1);
        // The task ends after the first pass that gets a client, whether the request succeeds,
        // times out or reports an invalid token. Only the no-client path and an interrupted sleep
        // go round the loop again.
        executor.submit(() -> {
            while (!stopped) {
                try {
                    Thread.sleep(20000);
                    //start up sequence, retried while no client is available
                    Optional<IEndpointClient> clientOrWait = clientFactory.getClientOrWait();
                    if (!clientOrWait.isPresent()) {
                        log.info("Current email - Waiting for client");
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException ex) {
                            Logger.getLogger(EmailResolver.class.getName()).log(Level.WARNING, null, ex);
                        }
                        //not started, keep going
                        continue;
                    }

                    Future<ServerReplyMessage> emailFuture = clientOrWait.get()
                            .getEmail();
                    try {
                        ServerReplyMessage stringMessage;
                        // Waits at most 10 seconds; a timeout, failure or cancellation is logged,
                        // and the email keeps whatever value it had before.
                        stringMessage = emailFuture.get(10, TimeUnit.SECONDS);

                        if (stringMessage.isInvalidTokenResponse()) {
                            log.warning("invalid token in getEmail");
                            return;
                        }

                        email = stringMessage.getStringResponse();
                        if (email.isEmpty()) {
                            email = readDomainEmail();
                        }

                    } catch (InterruptedException |
                            ExecutionException |
                            TimeoutException |
                            CancellationException ex) {
                        log.log(Level.WARNING, null, ex);
                    }
                    return;
                } catch (InterruptedException ex) {
                    Logger.getLogger(EmailResolver.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        });
        // Registration comes after the worker is submitted, so an event may land before or after
        // the worker's write, and the later write wins.
        EventBus.eventBus.register(this);
    }
    
    /**
     * Runs a PowerShell query for the current user principal's email address and returns the last
     * line of output, or an empty string.
     */
    private static String readDomainEmail() {
        final ProcessBuilder pb = new ProcessBuilder(
                "cmd.exe",
                "/c",
                "powershell -Command \"Add-Type -AssemblyName System.DirectoryServices.AccountManagement;[System.DirectoryServices.AccountManagement.UserPrincipal]::Current.EmailAddress;\"");
        String email = "";

        //Only a domain/ad thing
        if (!Platform.getPlatform().equals(Platform.WINDOWS)) {
            // On any platform other than Windows the lookup is skipped, so an empty server answer
            // leaves the email empty.
            return "";
        }
        log.info("Attempt to get email from domain controller");
        try {
            Process process = pb.start();

            // The wait's result is ignored; reading starts after at most 10 seconds and then
            // blocks until the process closes its output.
            process.waitFor(10, TimeUnit.SECONDS);

            //reading the result, the last line wins
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    email = line;
                }
            }

        } catch (final IOException | InterruptedException ex) {
            // A failure still returns whatever was read before it, which may be the empty string
            // set above.
            log.log(Level.INFO, "Failed to get user email: {0}", ex.getMessage());
    }  
        log.info(email);
        return email;
    }
    
    
    
    

}
