/*
 * Registers the JDBC drivers found in the working DB driver folder with DriverManager, and rescans
 * whenever that folder changes. The singleton's constructor scans once, then runs a WatchFolder on
 * its own executor thread, and new or modified files trigger a full rescan. Each scan makes a
 * fresh URLClassLoader over the folder and finds Driver providers with ServiceLoader. It registers
 * only classes not yet registered, each wrapped in a DriverShim. After a rescan, the driver list
 * from getLoadedDriverNames is posted to the event bus.
 */
package com.zenrelix.ascema.core.dbdrivers;

import com.zenrelix.ascema.core.events.DbDriversChangedEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.core.watchfolder.IWatchFolderCallback;
import com.zenrelix.ascema.core.watchfolder.WatchFolder;
import com.zenrelix.ascema.endpointcommon.database.DBDriverCollection;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DriverLoader implements IWatchFolderCallback {

    private static final Logger LOG = Logger.getLogger(DriverLoader.class.getName());
    private static class SingletonHolder {

        /**
         * Holder idiom: the JVM builds this instance, and so scans the folder, once on the first
         * getInstance call, and class initialisation makes that thread-safe.
         */
        private static DriverLoader INSTANCE = new DriverLoader();
    }

    public static DriverLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final File dbFolder;
    private final WatchFolder watch;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private DriverLoader() {
        String folderPath = WorkingFolder.getDBDriverFolder();

        dbFolder = new File(folderPath);
        // load any drivers found at init
        initNewDrivers();

        // set up a watch folder for future
        watch = new WatchFolder(dbFolder.toPath(), this, false);
        // The watcher runs on the executor thread, so the constructor returns while watching goes
        // on, and drivers present at startup are already registered first.
        executor.submit(watch);
    }

    public void stop() {
        watch.stop();
        executor.shutdownNow();
    }

    private void initNewDrivers() {
        List<URL> found = findDriversInDbFolder();

        URL[] urls = found.toArray(new URL[0]);
        // A new loader on each scan covers every file now in the folder, including files added
        // since the last scan, and its parent is the system class loader.
        URLClassLoader classLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());

        loadFoundDrivers(classLoader);
    }

    private List<URL> findDriversInDbFolder() {
        List<URL> ret = new ArrayList<>();

        File[] all = dbFolder.listFiles();

        // listFiles returns null when the folder is missing or unreadable, and then the scan finds
        // nothing.
        if (all == null) {
            LOG.log(Level.WARNING, "DBFolder {0} does not exist?", dbFolder.toString());
            return ret;
        }
        for (File f : all) {
            try {
                LOG.log(Level.INFO, "Found db driver jar {0}", f.getName());
                ret.add(f.toURI().toURL());
            } catch (MalformedURLException ex) {
                Logger.getLogger(DriverLoader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return ret;
    }

    private void loadFoundDrivers(URLClassLoader classLoader) {
        Set<String> classesAlreadyLoaded = new HashSet<>();

        // Collects the names of drivers DriverManager already holds, unwrapping each DriverShim so
        // that a wrapped driver counts under its own class name.
        DriverManager.getDrivers().asIterator().forEachRemaining(d -> classesAlreadyLoaded.add((d instanceof DriverShim ds ? ds.getDriver() : d).getClass().getName()));

        ServiceLoader<Driver> loader = ServiceLoader.load(Driver.class, classLoader);

        // A provider that cannot be found or made is logged and skipped, and the loader goes on to
        // the next one; the count stops a loader that fails the same way every time.
        Iterator<Driver> drivers = loader.iterator();
        for (int errors = 0; errors < 100; ) {
            String classname;
            try {
                // The loop normally ends here. Successful providers never raise the error count,
                // so only 100 failed lookups can end it early.
                if (!drivers.hasNext()) {
                    break;
                }
                // The iterator creates a provider instance, but only its class name is kept, and a
                // separate instance is built below.
                classname = drivers.next().getClass().getName();
            } catch (ServiceConfigurationError ex) {
                LOG.log(Level.SEVERE, null, ex);
                errors++;
                continue;
            }

            // Every rescan finds all of the folder's drivers again, and this check skips those
            // registered before this pass.
            if (!classesAlreadyLoaded.contains(classname)) {
                LOG.log(Level.INFO, "Load driver class: {0}", classname);
                try {
                    // Loads the class through the folder's class loader and needs an accessible
                    // no-argument constructor. Any reflective or registration failure is logged
                    // and the loop moves on.
                    Driver driver = Class.forName(classname, true, classLoader)
                        .asSubclass(Driver.class)
                        .getDeclaredConstructor()
                        .newInstance();
                    
                      DriverManager.registerDriver(new DriverShim(driver));
                } catch (SQLException | ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    Logger.getLogger(DriverLoader.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                LOG.log(Level.INFO, "Found existing driver {0}", classname);
            }
        }
    }

    /**
     * Reports DriverManager's current drivers, passing the inner driver of each DriverShim so that
     * the real driver, not the wrapper, is described.
     */
    public DBDriverCollection getLoadedDriverNames() {
        DBDriverCollection ret = new DBDriverCollection();
        DriverManager.getDrivers().asIterator().forEachRemaining(driver -> {
            if(driver != null) {
                if(driver instanceof DriverShim ds) {
                     ret.addFromDriver(ds.getDriver()); 
                } else {
                    ret.addFromDriver(driver);
                }
            }
        });
        
        return ret;
    }

    @Override
    public boolean needToUsePolling(Path root) {
        return false;
    }

    /**
     * Deleting a file leaves its drivers registered in DriverManager.
     */
    @Override
    public void processDelete(Path path) {
        // probably do nothing?
    }

    @Override
    public void processModify(Path path, BasicFileAttributes basicFileAttributes) {
        // handle the same as process new, reloading all
        processNew(path, basicFileAttributes);
    }

    /**
     * Rescans the whole folder whatever path changed, then posts the refreshed driver list as
     * JSON, but only when EventBus.eventBus is non-null, that is after EventBus.start.
     */
    @Override
    public void processNew(Path path, BasicFileAttributes basicFileAttributes) {
        initNewDrivers();
        
        // notify the UI (or rather server to get to UI)
        if(EventBus.eventBus != null)
          EventBus.eventBus.post(new DbDriversChangedEvent(getLoadedDriverNames().toJSON()));        
    }

}
