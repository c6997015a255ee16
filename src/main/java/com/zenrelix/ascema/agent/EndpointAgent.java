/*
 * Starts the endpoint agent process and sets the JVM-wide security, database and logging
 * properties first. It parses command-line options into the agent's own fields, and with -recover
 * it only decrypts a quarantine folder and returns. Otherwise it binds a guard port so a second
 * instance fails to start, then prepares the temp folders, log levels, diagnostics and OCR. It
 * then builds the connection manager and the two objects that take it, and waits for the
 * connection to be ready before running the ping loop. The shutdown hook shares these fields,
 * stopping and nulling each one that was set.
 */
package com.zenrelix.ascema.agent;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.settings.DBFolder;
import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.core.settings.deviceinfo.AgentDiagnostics;
import com.zenrelix.ascema.parsers.ParserFactory;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.Security;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import unnamed.ProductInfo;
import unnamed.AgentContext;
import unnamed.QuarantineHandler;
import unnamed.ServerConnectionManager;
import unnamed.AppComponents;
import unnamed.CacheMigration;
import unnamed.NetworkDriveDetector;

/**
 * Connection manager, context and components are created late in main, so each stays null during
 * recovery or an early exit.
 */
public class EndpointAgent {

    private ServerConnectionManager connectionManager = null;
    private AgentContext context;
    private AppComponents components;

    @Option(name = "-recover", usage = "Folder path containing encrypted quarantined files")
    private String recoverFolder = "";

    @Option(name = "-did", usage = "Device Id to use when recovering file ( optional )")
    private String recoverDeviceId = "";

    /**
     * Holds the guard port open for the life of the process, and the shutdown hook closes it.
     */
    private ServerSocket guardSocket = null;

    /**
     * The order matters, because the properties set at the top must be in place before logging,
     * Derby or JCE classes first read them.
     */
    public static void main(String[] args) {

        WorkingFolder.setShortCompanyName(ProductInfo.vendorKey);

        Security.setProperty("crypto.policy", "unlimited");
        // Routes java.util.logging, which this class uses for every Logger call, into Log4j, and
        // must be set before the first such Logger is created.
        System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        System.setProperty("derby.system.home", DBFolder.getDbFolderOrOverride());

        Security.addProvider(new BouncyCastleProvider());
        final EndpointAgent agent = new EndpointAgent();

        // The hook null-checks each field because it can run before main has created them, for
        // example after recovery or a usage error.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            EventBus.stop();
            if (agent.context != null) {
                agent.context.stop();
                agent.context = null;
            }
            if (agent.components != null) {
                agent.components.stopListening();
                agent.components = null;
            }
            if (agent.connectionManager != null) {
                agent.connectionManager.stop();
                agent.connectionManager = null;
            }
            if (agent.guardSocket != null) {
                try {
                    agent.guardSocket.close();
                } catch (IOException ex) {
                    Logger.getLogger(EndpointAgent.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            System.out.println("STOP");
            // halt is used because calling exit inside a shutdown hook would block, and it ends
            // the JVM with status 0.
            Runtime.getRuntime().halt(0);
        }));
        // args4j fills recoverFolder and recoverDeviceId from the fields marked with @Option on
        // the agent.
        CmdLineParser parser = new CmdLineParser(agent);
        try {
            parser.parseArgument( args );

            // The empty-string default means no recovery was asked for, and a non-empty folder
            // runs only the decryption and skips all startup below.
            if (!agent.recoverFolder.isEmpty() ) {

                QuarantineHandler.decryptFolder(agent.recoverFolder, agent.recoverDeviceId);

                return;
            }

        } catch( CmdLineException e ) {
            // if there's a problem in the command line,
            // you'll get this exception. this will report
            // an error message.
            System.err.println(e.getMessage());
            parser.printUsage(System.err);
            System.err.println();
            System.err.println("  Example: java -jar datadiscoveryagent.jar -recover C:\\ProgramData\\"+ProductInfo.vendorKey+"\\DiscoveryAgent\\quarantine\\2019-01-28T14-46-23.935");
            return;
        }

        SettingsFile f = SettingsFile.getInstance();
        try {
            // Binding fails if the configured port is already in use, which is taken as another
            // instance running.
            agent.guardSocket = new ServerSocket(f.getRunningGuardPort());
        } catch (IOException ex2) {
            System.err.println("Application already running!");
            // halt so the registered shutdown hook does not replace the exit status with 0.
            Runtime.getRuntime().halt(-1);
        }

        // use a clean JNI folder as snappy's native library temp dir
        final String nativeLibsFolder = WorkingFolder.getJniFolder();
        try {
            // A failure to clean the folder is only logged, and startup continues with the
            // existing contents.
            FileUtils.cleanDirectory(new File(nativeLibsFolder));
        } catch (IOException ex) {
            Logger.getLogger(EndpointAgent.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.setProperty("org.xerial.snappy.tempdir", nativeLibsFolder);

        String tempFolder = f.getTmp();
        // An empty tmp setting leaves the JVM's default temp directory unchanged.
        if (!tempFolder.isEmpty()) {
            Logger.getLogger(EndpointAgent.class.getName()).log(Level.INFO, "Set tmp folder to {0}", tempFolder );
            System.setProperty("java.io.tmpdir", tempFolder);
        }

        EventBus.start();
        // The setting is lowercased, so "WARN" becomes "warn" and maps to WARN, and any unknown
        // value, including "info", falls back to INFO.
        Configurator.setAllLevels(LogManager.getRootLogger().getName(),
                switch( SettingsFile.getInstance().getLogLevel().toLowerCase() ) {
                    case "debug" -> org.apache.logging.log4j.Level.DEBUG;
                    case "warn" -> org.apache.logging.log4j.Level.WARN;
                    case "error" -> org.apache.logging.log4j.Level.ERROR;
                    case "off" -> org.apache.logging.log4j.Level.OFF;
                    default -> org.apache.logging.log4j.Level.INFO;
                }
        );
        // These must follow setAllLevels, which resets every child logger, or the two library
        // loggers would lose their ERROR level.
        Configurator.setLevel("org.apache.pdfbox", org.apache.logging.log4j.Level.ERROR);
        Configurator.setLevel("org.apache.poi", org.apache.logging.log4j.Level.ERROR);
        Logger.getLogger(EndpointAgent.class.getName()).log(Level.INFO, "Running as {0}", SettingsFile.getInstance().getDeviceType());
        NetworkDriveDetector.logDrives();
        Logger.getLogger(EndpointAgent.class.getName()).log(Level.INFO, Platform.getDiagnostic() );
        AgentDiagnostics.printDiagnostics();
        // Constructed only for the work its constructor does, and the instance is discarded.
        new CacheMigration();

        if ( f.getOCREnabled() ) {
            ParserFactory.useOCR(WorkingFolder.getWorkingFolder());
            Logger.getLogger(EndpointAgent.class.getName()).info("using ocr");
        }
        else {
            ParserFactory.disableOCR();
            Logger.getLogger(EndpointAgent.class.getName()).info("not using ocr");
        }

        // Created first because both the context and the components are built from it.
        agent.connectionManager = new ServerConnectionManager();
        agent.context = new AgentContext(agent.connectionManager);
        agent.components = new AppComponents(agent.connectionManager);
        // get blocks the main thread, a false result returns from main without the ping loop, and
        // exceptions are only logged.
        Future<Boolean> ready = agent.connectionManager.waitReady();
        try {
            if ( ready.get() ) {
                Logger.getLogger(EndpointAgent.class.getName()).log(Level.INFO, "OK" );
                agent.components.agentEventHandler.runPingLoop();
            }
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(EndpointAgent.class.getName()).log(Level.SEVERE, " stopping from exception ", ex );
        }
    }
}
