/*
 * Builds the agent's effective configuration by layering several sources over the values already
 * held in a SettingsFile. The constructor copies the stored values into fields.
 * setDefaultProperties then overlays agent.ini and, after it, agent.properties, so properties win;
 * environment variables named like the properties keys win over both. Each file is applied only
 * when it is newer than the stored last-loaded time, or when no server URL is stored yet. Every
 * field is then written back to the SettingsFile and the load time is recorded, so the next call
 * skips unchanged files.
 */
package com.zenrelix.ascema.core.settings;

import com.zenrelix.ascema.endpointcommon.domain.DeviceType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.text.TextStringBuilder;

/**
 * Just encapsulates default properties
 *
 */
public class DefaultProperties {

    private static final Logger LOG = Logger.getLogger(DefaultProperties.class.getName());

    /**
     * Has no zone or offset, and is used both to write and to parse the last-loaded string, so the
     * two round-trip. Times are local wall-clock values in the system default zone.
     */
    private final static DateTimeFormatter lastModifiedFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    public static final int RUNNING_GUARD_PORT = 14327;
    public static final int PLATFORM_LOGIN_TIMEOUT_SECONDS = 5;
    public static final int CONNECT_APP_TIMEOUT_SECONDS = 5;

    /**
     * Both file names are resolved inside the working folder by plain string concatenation with
     * the platform separator.
     */
    private static final String PROPERTIES_FILE_NAME = "agent.properties";
    private static final String INI_FILE_NAME = "agent.ini";

    /**
     * These also serve as field initial values, but the constructor replaces them with whatever
     * the settings file holds.
     */
    public static final int MAX_RETRIES_ON_429_DEFAULT = 5;
    public static final int MAX_RETRIES_ON_500_DEFAULT = 5;

    private String serverUrl;
    private int jmDnsPort;
    private int udp;
    private int jmsPort;
    private int cacheSizeMB;
    /**
     * The device flags and other switches are kept as strings so file text can be stored
     * unchanged. setDefaultProperties turns them into booleans with Boolean.parseBoolean, so
     * anything other than "true" in any case counts as false.
     */
    private String fileserver = "false";
    private String alfresco = "false";
    private String o365 = "false";
    private String atlassian = "false";
    private String google = "false";
    private String loglevel = "INFO";
    private String logAllFiles = "false";
    private String lock;
    private String ocr;
    private int rguard;
    private String cacheFolder;
    private String tmpFolder;
    /**
     * Filled in by setDefaultProperties from the working-folder helper. It can be replaced by
     * REPOSITORY_FOLDER from the properties file or the environment.
     */
    private String repositoryFolder;

    /**
     * The initial values here are replaced in the constructor, which reads each of these from the
     * settings file.
     */
    private boolean bitbucketDeleteRepo = false;
    private int cacheTimeoutMinTopLevel = 120;
    private int cacheTimeoutMinPermissions = 120;
    private int cacheTimeoutMinUserGroups = 120;
    private boolean preCache = true;

    private int loginTimeoutSeconds = PLATFORM_LOGIN_TIMEOUT_SECONDS; //timeout while logging in to platform
    private int retries429 = MAX_RETRIES_ON_429_DEFAULT; //max retries on 429
    private int retries500 = MAX_RETRIES_ON_500_DEFAULT; //max retries on 500

    private String connectAppSecret = "";
    private String connectAppEnabled = "false";

    /**
     * Read from the ini key mdo or the properties key MATCH_DECRYPT_OVERRIDE. Only its presence is
     * logged, not its value.
     */
    private String matchDecryptOverride = "";

    /**
     * Serves as the source of the constructor's values and as the destination of
     * setDefaultProperties, including the last-loaded timestamp.
     */
    private final SettingsFile settings;

    /**
     * Seeds every field from the stored settings. Because the loaders pass the current field as
     * the default for each key, any key absent from the ini or properties file keeps its stored
     * value.
     */
    public DefaultProperties(SettingsFile settings) {
        this.settings = settings;
        this.serverUrl = settings.getServerUrl();
        this.jmDnsPort = settings.getDnsPort();
        this.udp = settings.getUDPPort();
        this.jmsPort = settings.getMessageServerPort();
        this.cacheSizeMB = settings.getCacheSizeMB();
        this.cacheFolder = settings.getCacheFolderOverride();
        this.tmpFolder = settings.getTmp();
        this.loglevel = settings.getLogLevel();
        this.logAllFiles = settings.getLogAllFiles().toString();
        DeviceType dt = settings.getDeviceType();

        this.bitbucketDeleteRepo = settings.getDeleteRepo();

        this.cacheTimeoutMinPermissions = settings.getCacheTimeoutMinutesPermissions();
        this.cacheTimeoutMinTopLevel = settings.getCacheTimeoutMinutesTopLevel();
        this.cacheTimeoutMinUserGroups = settings.getCacheTimeoutMinutesUserGroups();
        this.preCache = settings.getPreCache();
        this.loginTimeoutSeconds = settings.getLoginTimeout();
        this.retries429 = settings.getMaxRetries429();
        this.retries500 = settings.getMaxRetries500();

        this.connectAppSecret = settings.getAtlassianConnectSecret();
        this.matchDecryptOverride = settings.getMatchDecryptOverride();
        this.connectAppEnabled = settings.getUseConnectApp().toString();

        // Sets at most one device flag to "true". Any other device type, such as ENDPOINT, leaves
        // all five flags "false", and setDefaultProperties maps that back to ENDPOINT.
        switch (dt) {
            case FILESERVER:
                this.fileserver = "true";
                break;
            case ALFRESCO:
                this.alfresco = "true";
                break;
            case ATLASSIAN:
                this.atlassian = "true";
                break;
            case GOOGLE:
                this.google = "true";
                break;
            case O365:
                this.o365 = "true";
                break;
        }

        this.lock = settings.getLockPKey().toString();
        this.ocr = settings.getOCREnabled().toString();
        this.rguard = settings.getRunningGuardPort();
    }

    /**
     * Loads the ini and properties files from the working folder if they are
     * newer than the last load, and stores the result in the settings file.
     *
     */
    public void setDefaultProperties() {

        // LocalDateTime.MIN when nothing has been loaded before, so any file with a readable
        // modification time counts as newer.
        LocalDateTime lastLoaded = getLastLoaded();

        String workingFolder = WorkingFolder.getWorkingFolder();
        // Assigned before loadFromProps runs, so this value is the default that REPOSITORY_FOLDER
        // overrides.
        repositoryFolder = WorkingFolder.getRepositoryFolder();
        //ini file
        Optional<Path> iniOpt = getIniFile(workingFolder);

        if (iniOpt.isPresent()) {

            LocalDateTime lastModified = getLastModified(iniOpt.get());

            // A null time, meaning the file vanished or could not be read, counts as not newer.
            boolean useIniFile = lastModified != null && lastModified.isAfter(lastLoaded);
            // The ini is skipped only when a server URL is already stored and the file is not
            // newer. With an empty stored URL it is always loaded, whatever its age.
            if (!settings.getServerUrl().isEmpty() && !useIniFile) {
                LOG.info("ini file is too old");
            } else {
                loadFromIni(iniOpt.get());
            }
        }

        //Properties file
        Optional<Path> propsOpt = getUserPropertiesFile(workingFolder);
        // Loaded after the ini, so any key set here replaces the ini's value for the same setting.
        if (propsOpt.isPresent()) {

            //this overrides settings in ini or default properties
            LocalDateTime lastModified = getLastModified(propsOpt.get());
            // Same freshness rule as the ini, with the same fallback of always loading while the
            // stored server URL is empty.
            boolean useProps = lastModified != null && lastModified.isAfter(lastLoaded);
            if (!settings.getServerUrl().isEmpty() && !useProps) {
                LOG.info("properties file is too old");
            } else {
                loadFromProps(propsOpt.get());
            }
        } else {
            // The template has every setting commented out, so reading it back sets nothing from
            // the file itself. The reload still lets environment variables apply, since getString
            // checks them first.
            writeBlankProperties(workingFolder);
            //now try again
            propsOpt = getUserPropertiesFile(workingFolder);
            // If writing the template failed, the file is still absent and no properties are
            // loaded.
            if (propsOpt.isPresent()) {
                loadFromProps(propsOpt.get());
            }
        }
        LOG.log(Level.INFO, "WorkingFolder is {0}", WorkingFolder.getWorkingFolder());
        // The write-back runs even when no file was loaded, in which case each field still holds
        // what the constructor read.
        settings.setServerUrl(serverUrl);
        settings.setMessageServerPort(this.jmsPort);
        LOG.log(Level.INFO, "Set server url:{0}  messagePort:{1}", new Object[]{serverUrl, this.jmsPort});

        settings.setUDPPort(this.udp);
        settings.setDnsPort(this.jmDnsPort);
        LOG.log(Level.INFO, "Set discovery udp port:{0}  discovery dns port:{1}", new Object[]{this.udp, this.jmDnsPort});

        settings.setCacheSizeMB(this.cacheSizeMB);
        LOG.log(Level.INFO, "cache size {0}MB ", this.cacheSizeMB);

        settings.setRunningGuardPort(this.rguard);
        LOG.log(Level.INFO, "running guard port at {0} ", this.rguard);

        settings.setLogLevel(loglevel);
        LOG.log(Level.INFO, "loglevel {0} ", loglevel);

        // A value such as "yes" or "1" from a file parses to false here, because only "true" in
        // any case counts as true.
        boolean isLogAllFiles = Boolean.parseBoolean(logAllFiles);
        settings.setLogAllFiles(isLogAllFiles);
        LOG.log(Level.INFO, "log all files is {0}", isLogAllFiles);

        boolean isUseConnectApp = Boolean.parseBoolean(connectAppEnabled);
        settings.setUseConnectApp(isUseConnectApp);
        LOG.log(Level.INFO, "use connect app is {0}", isUseConnectApp);

        settings.setAtlassianConnectSecret(connectAppSecret);
        if (!connectAppSecret.isEmpty()) {
            LOG.log(Level.INFO, "Have connect app secret");
        }

        settings.setTmp(tmpFolder);
        if (!tmpFolder.isEmpty()) {
            LOG.log(Level.INFO, "TMP {0}", tmpFolder);
        }

        settings.setMatchDecryptOverride(matchDecryptOverride);
        if (!matchDecryptOverride.isEmpty()) {
            LOG.log(Level.INFO, "Override decryption key for matches is set");
        }

        boolean isFS = Boolean.parseBoolean(fileserver);
        boolean isAlf = Boolean.parseBoolean(alfresco);
        boolean isO365 = Boolean.parseBoolean(o365);
        boolean isAtlassian = Boolean.parseBoolean(atlassian);
        boolean isGoogle = Boolean.parseBoolean(google);

        // Checked in a fixed order when several flags are true: Alfresco, then fileserver, O365,
        // Atlassian, Google. Example: a stored FILESERVER type leaves fileserver "true". If the
        // properties file then sets only DEVICETYPE_O365=true, the result stays FILESERVER unless
        // DEVICETYPE_FILESERVER=false is also given.
        if (isAlf) {
            settings.setDeviceType(DeviceType.ALFRESCO);
        } else if (isFS) {
            settings.setDeviceType(DeviceType.FILESERVER);
        } else if (isO365) {
            settings.setDeviceType(DeviceType.O365);
        } else if (isAtlassian) {
            settings.setDeviceType(DeviceType.ATLASSIAN);
        } else if (isGoogle) {
            settings.setDeviceType(DeviceType.GOOGLE);
        } else {
            settings.setDeviceType(DeviceType.ENDPOINT);
        }
        LOG.log(Level.INFO, "device type {0} ", settings.getDeviceType());

        // An unparseable value, as with every switch here, becomes false rather than failing.
        boolean toLock = Boolean.parseBoolean(lock);

        settings.setLockPKey(toLock);
        LOG.log(Level.INFO, "Locking to pkey is {0}", toLock);
        boolean useOcr = Boolean.parseBoolean(ocr);
        settings.setOCREnabled(useOcr);
        LOG.log(Level.INFO, "use ocr is {0}", useOcr);
        // Written only when non-empty, so an empty value from a file leaves the stored override as
        // it is.
        if (!cacheFolder.isEmpty()) {

            settings.setCacheFolderOverride(cacheFolder);

            LOG.log(Level.INFO, "Cache Folder is  {0} ", settings.getCacheFolderOverride());
        }
        settings.setDeleteRepo(this.bitbucketDeleteRepo);
        LOG.log(Level.INFO, "Delete bitbucket repo after use is  {0} ", settings.getDeleteRepo());

        settings.setCacheTimeoutMinutesPermissions(this.cacheTimeoutMinPermissions);
        LOG.log(Level.INFO, "Permissions cache timeout is {0} mins", settings.getCacheTimeoutMinutesPermissions());
        settings.setCacheTimeoutMinutesTopLevel(this.cacheTimeoutMinTopLevel);
        LOG.log(Level.INFO, "Top Level cache timeout is {0} mins", settings.getCacheTimeoutMinutesTopLevel());
        settings.setCacheTimeoutMinutesUserGroups(this.cacheTimeoutMinUserGroups);
        LOG.log(Level.INFO, "Users & Groups cache timeout is {0} mins", settings.getCacheTimeoutMinutesUserGroups());
        settings.setPreCache(this.preCache);
        LOG.log(Level.INFO, "Precache top level objects is {0}", this.preCache);

        settings.setLoginTimeout(this.loginTimeoutSeconds);
        LOG.log(Level.INFO, "Login timeout is {0}", settings.getLoginTimeout());

        settings.setMaxRetries429(this.retries429);
        LOG.log(Level.INFO, "Retries on 429 {0}", settings.getMaxRetries429());

        settings.setMaxRetries500(this.retries500);
        LOG.log(Level.INFO, "Retries on 500 {0}", settings.getMaxRetries500());

        // Taken after all write-back. A file modified after this instant is applied on the next
        // call, and one modified earlier is skipped while a server URL is stored.
        putLastLoaded(LocalDateTime.now());

    }

    /**
     * Returns the stored load time, or LocalDateTime.MIN when none is stored. The parse uses the
     * same pattern as putLastLoaded. A stored string in any other shape makes LocalDateTime.parse
     * throw DateTimeParseException, which is not caught here.
     */
    private LocalDateTime getLastLoaded() {
        String lastLoadedFromProps = settings.getLastLoaded();
        if (lastLoadedFromProps.isEmpty()) {
            LOG.log(Level.INFO, "No last loaded");
            return LocalDateTime.MIN;
        }

        LocalDateTime ret = LocalDateTime.parse(lastLoadedFromProps, lastModifiedFormat);
        LOG.log(Level.INFO, "properties.bin last loaded at {0}", ret);
        return ret;
    }

    /**
     * Stores the time as text in the same pattern getLastLoaded parses, with milliseconds and no
     * zone.
     */
    private void putLastLoaded(LocalDateTime lastLoaded) {
        String lastLoadedString = lastModifiedFormat.format(lastLoaded);
        LOG.log(Level.INFO, "Setting lastLoaded to {0}", lastLoaded);
        settings.setLastLoaded(lastLoadedString);
    }

    /**
     * Returns the file's modification time converted to local time in the system default zone, so
     * it compares directly with the last-loaded value. Returns null when the file is missing or
     * its time cannot be read, and both cases are only logged.
     */
    private LocalDateTime getLastModified(Path iniFile) {
        LocalDateTime lastModified = null;
        if (Files.exists(iniFile)) {

            try {

                long lastModifiedFromFile = Files.getLastModifiedTime(iniFile).toMillis();
                lastModified = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastModifiedFromFile), ZoneId.systemDefault());
                LOG.log(Level.INFO, "file last modified at {0}", lastModified);

            } catch (IOException ex) {
                LOG.log(Level.WARNING, "No  file {0}", ex.getLocalizedMessage());

            }

        } else {
            LOG.log(Level.INFO, "No  file at {0}", iniFile.toString());
        }
        return lastModified;
    }

    /**
     * Returns the ini path only if it exists at call time; an empty Optional tells
     * setDefaultProperties to skip the ini entirely.
     */
    private Optional<Path> getIniFile(String workingFolder) {

        String iniUri = workingFolder + File.separator + INI_FILE_NAME;
        Path iniPath = Paths.get(iniUri);
        if (iniPath.toFile().exists()) {
            LOG.info("ini exists");

            return Optional.of(iniPath);
        }
        LOG.info("no ini");
        return Optional.empty();
    }

    /**
     * Same existence check as getIniFile. setDefaultProperties calls it a second time after
     * writing the template.
     */
    private Optional<Path> getUserPropertiesFile(String workingFolder) {

        //Look in working folder for properties
        String iniUri = workingFolder + File.separator + PROPERTIES_FILE_NAME;
        Path iniPath = Paths.get(iniUri);
        if (iniPath.toFile().exists()) {
            LOG.info("user properties exists");
            return Optional.of(iniPath);
        }
        LOG.info("no user properties");
        return Optional.empty();
    }

    /**
     * Reads every key from the section named server, using the current field as each default.
     * IniFile.getString bypasses getString, so environment variables are not consulted for ini
     * keys.
     */
    private void loadFromIni(Path iniFile) {
        LOG.info("Loading from ini file");
        try {
            IniFile file = new IniFile(iniFile.toString());
            String url = file.getString("server", "server", serverUrl);

            // Example: with a stored host name and an ini value of exactly "localhost", the stored
            // name is kept. When the current value is itself "localhost", any ini value is taken.
            // The comparison is exact and case-sensitive.
            if (!serverUrl.equals("localhost") && url.equals("localhost")) {
                LOG.log(Level.INFO, "not overriding {0} with localhost", serverUrl);
            } else {
                this.serverUrl = url;
            }

            // The ini uses short keys (fs, alf, o365 and so on) that differ from the DEVICETYPE_
            // keys in the properties file. Values are stored as text and parsed later.
            this.fileserver = file.getString("server", "fs", fileserver);
            this.alfresco = file.getString("server", "alf", alfresco);
            this.o365 = file.getString("server", "o365", o365);
            this.atlassian = file.getString("server", "atlassian", atlassian);
            this.google = file.getString("server", "google", google);
            this.lock = file.getString("server", "lock", lock);
            this.ocr = file.getString("server", "ocr", ocr);

            this.cacheFolder = file.getString("server", "cachefolder", cacheFolder);
            this.loglevel = file.getString("server", "loglevel", loglevel);
            this.logAllFiles = file.getString("server", "logallfiles", logAllFiles);
            this.tmpFolder = file.getString("server", "tmp", tmpFolder);

            this.connectAppEnabled = file.getString("server", "enableConnectApp", connectAppEnabled);
            this.connectAppSecret = file.getString("server", "connectAppSecret", connectAppSecret);
            this.matchDecryptOverride = file.getString("server", "mdo", matchDecryptOverride);

            // The current value is passed as the default, so a missing key leaves the field
            // unchanged. A non-numeric value ends the reading of the ini's numbers, and is logged.
            String lspStr = file.getString("server", "lsp", Integer.toString(this.jmDnsPort));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.jmDnsPort = Integer.parseInt(lspStr);
            }

            lspStr = file.getString("server", "udp", Integer.toString(this.udp));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.udp = Integer.parseInt(lspStr);
            }

            lspStr = file.getString("server", "ms", Integer.toString(this.jmsPort));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.jmsPort = Integer.parseInt(lspStr);
            }

            lspStr = file.getString("server", "rguard", Integer.toString(this.rguard));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.rguard = Integer.parseInt(lspStr);
            }

            lspStr = file.getString("server", "cachesize", Integer.toString(this.cacheSizeMB));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.cacheSizeMB = Integer.parseInt(lspStr);
            }

            // Boolean.parseBoolean never throws, so unlike the numbers above a bad boolean just
            // becomes false.
            lspStr = file.getString("server", "deleterepos", Boolean.toString(this.bitbucketDeleteRepo));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.bitbucketDeleteRepo = Boolean.parseBoolean(lspStr);
            }
            lspStr = file.getString("server", "precache", Boolean.toString(this.preCache));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.preCache = Boolean.parseBoolean(lspStr);
            }

            // The ini keys are spelled cachetimout..., without the second e, and must match that
            // spelling exactly to be found.
            lspStr = file.getString("server", "cachetimoutminutestoplevel", Integer.toString(this.cacheTimeoutMinTopLevel));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.cacheTimeoutMinTopLevel = Integer.parseInt(lspStr);
            }

            lspStr = file.getString("server", "cachetimoutminutespermissions", Integer.toString(this.cacheTimeoutMinPermissions));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.cacheTimeoutMinPermissions = Integer.parseInt(lspStr);
            }

            lspStr = file.getString("server", "cachetimoutminutesusergroups", Integer.toString(this.cacheTimeoutMinUserGroups));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.cacheTimeoutMinUserGroups = Integer.parseInt(lspStr);
            }

            lspStr = file.getString("server", "logintimeout", Integer.toString(this.loginTimeoutSeconds));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.loginTimeoutSeconds = Integer.parseInt(lspStr);
            }

            lspStr = file.getString("server", "retries429", Integer.toString(this.retries429));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.retries429 = Integer.parseInt(lspStr);
            }

            lspStr = file.getString("server", "retries500", Integer.toString(this.retries500));
            if (lspStr != null && !lspStr.isEmpty()) {
                this.retries500 = Integer.parseInt(lspStr);
            }

        } catch (IOException ex) {
            // An IOException is only logged. Fields assigned before it keep their new values, and
            // setDefaultProperties goes on to the properties file.
            LOG.log(Level.WARNING, "No ini file {0}", ex.getLocalizedMessage());
        } catch (NumberFormatException ex) {
            LOG.log(Level.WARNING, "ini setting not a number? {0}", ex.getMessage());
        }

    }

    /**
     * Writes a commented template to agent.properties in the working folder. It overwrites
     * nothing, because setDefaultProperties calls this only when that file is absent.
     */
    private void writeBlankProperties(String workingFolder) {

        // CREATED uses the same pattern as the last-loaded stamp. Only FILE_VERSION and CREATED
        // are uncommented keys, and loadFromProps reads neither.
        String created = lastModifiedFormat.format(LocalDateTime.now());
        TextStringBuilder builder = new TextStringBuilder();
        builder.appendln("#Zenrelix Data Discovery Agent Settings");
        // A leading ! is also a comment marker in the java.util.Properties format, so this line is
        // ignored on load.
        builder.appendln("!don't edit these two lines");
        builder.appendln("FILE_VERSION=1");
        builder.appendln("CREATED=" + created);
        builder.appendNewLine();
        builder.appendln("# Settings are stored encrypted in epconfig.bin, to override a setting, edit this file then restart the agent");
        builder.appendln("# If this file has a last modified time later than epconfig.bin any uncommented settings here will be copied over");
        builder.appendNewLine();
        builder.append("#").appendln(" Location of Discovery Manager Service ( Just the IP address or DNS name, see below for port settings)");
        builder.append("#").appendln("SERVER_URL=xxx.xxx.xxx.xxx");
        builder.appendNewLine();
        builder.append("#").appendln(" Prevents the agent connecting to another manager after the first connection. i.e. locks it to the given SERVER_URL. Default true");
        builder.append("#").appendln(" To allow the agent to connect to a new manager set this to false, once connected you can change it back to true again, to lock it to the new manager");
        builder.append("#").appendln("LOCK_TO_MANAGER=true");
        builder.appendNewLine();
        builder.append("#").appendln(" Timout on initial connection to 3rd party platforms. Default 10");
        builder.append("#").appendln("LOGIN_TIMEOUT=10");
        builder.appendNewLine();
        builder.append("#").appendln(" Max retries on a 429 response (atlassian). Default 5");
        builder.append("#").appendln("RETRIES_429=5");
        builder.appendNewLine();
        builder.append("#").appendln(" Max retries on a 500 response (atlassian). Default 5");
        builder.append("#").appendln("RETRIES_500=5");
        builder.appendNewLine();
        builder.append("#").appendln(" Attempt to use tesseract ocr for text extraction. Default false");
        builder.append("#").appendln("OCR=false");
        builder.appendNewLine();
        builder.append("#").appendln(" Location of tmp folder. Default system tmp ( /tmp or C:\\Users\\<user>\\AppData\\Local\\Temp )");
        builder.append("#").appendln("TMP=/tmp");
        builder.appendNewLine();
        builder.append("#").appendln(" Delete file cache of bitbucket repositories after each search. Default false");
        builder.append("#").appendln("DELETE_BITBUCKET_REPOS=false");
        builder.appendNewLine();
        builder.appendNewLine();
        builder.appendln("#Caching settings:");
        builder.append("#").appendln(" Size in MB of parsed file cache. Default 500");
        builder.append("#").appendln("DISK_CACHE_MB=500");
        builder.appendNewLine();
        // The Java literal yields two backslashes in the file, and Properties.load turns each pair
        // into one. For example, the text e:\\cache\\db reads back as e:\cache\db.
        builder.append("#").appendln(" Folder to use for local cache.  For windows you must use \\\\ as a path separator. e.g. e:\\\\cache\\\\db");
        builder.append("#").appendln("DISK_CACHE_FOLDER=e:\\\\cache\\\\db");
        builder.appendNewLine();
        builder.append("#").appendln(" Cache timeout in minutes for permissions in cloud platforms. Default 120");
        builder.append("#").appendln("CACHE_TIMOUT_MINS_PERMISSIONS=120");
        builder.appendNewLine();
        builder.append("#").appendln(" Cache timeout in minutes for users and groups in cloud platforms. Default 120");
        builder.append("#").appendln("CACHE_TIMOUT_MINS_USER_GROUPS=120");
        builder.appendNewLine();
        builder.append("#").appendln(" Cache timeout for in minutes for spaces/projects/repos etc in cloud platforms. Default 120");
        builder.append("#").appendln("CACHE_TIMOUT_MINS_TOP_LEVEL=120");
        builder.appendNewLine();
        builder.appendNewLine();
        builder.appendln("#Log settings:");
        builder.append("#").appendln(" Change the log level, valid values are off,error, warn, info and debug. Default warn");
        builder.append("#").appendln("LOG_LEVEL=warn");
        builder.appendNewLine();
        builder.append("#").appendln(" Log every file that is processed by the agent. Default false");
        builder.append("#").appendln("LOG_ALL_FILES=false");
        builder.appendNewLine();
        builder.appendNewLine();
        builder.appendln("#Port settings:");
        builder.appendln("#Port settings must agree with those set in the server settings UI");
        builder.appendNewLine();
        builder.append("#").appendln(" Messaging port for Manager<->Agent communication . Default 61618");
        builder.append("#").appendln("MESSAGING_PORT=61618");
        builder.appendNewLine();
        builder.append("#").appendln(" Optional port for DNS Service Discovery. Default 49222");
        builder.append("#").appendln("JMDNS_DISCOVERY_PORT=49222");
        builder.appendNewLine();
        builder.append("#").appendln(" Optional port for UDP Broadcast Service Discovery. Default 49223");
        builder.append("#").appendln("UDP_DISCOVERY_PORT=49223");
        builder.appendNewLine();
        builder.append("#").appendln(" Guard port, we create a socket on this port to stop multiple instances of the agent running. Default 14327");
        builder.append("#").appendln("RUN_GUARD_PORT=14327");
        builder.appendNewLine();
        builder.appendNewLine();
        builder.appendln("#If you are using Atlassian Cloud you can use the Zenrelix Data Discovery Connect App to fetch email addresses for users");
        builder.append("#").appendln(" Enable connectivity to the app for email fetching. Default false");
        builder.append("#").appendln("USE_CONNECT_APP=false");
        builder.appendNewLine();
        builder.append("#").appendln(" Shared Secret as configured in the app");
        builder.append("#").appendln("CONNECT_APP_SECRET=xxx");
        builder.appendNewLine();
        builder.appendNewLine();
        builder.appendln("#Device type settings ( should normally be configured from Manager UI ):");
        builder.append("#").appendln("DEVICETYPE_ATLASSIAN=Boolean. This agent is designated as an atlassian agent");
        builder.append("#").appendln("DEVICETYPE_FILESERVER=Boolean. This agent is designated as a fileserver agent");
        builder.append("#").appendln("DEVICETYPE_ALFRESCO=Boolean. This agent is designated as an alfresco agent");
        builder.append("#").appendln("DEVICETYPE_O365=Boolean. This agent is designated as an O365 agent");
        builder.append("#").appendln("DEVICETYPE_GOOGLE=Boolean. This agent is designated as a google agent");

        try {
            String propsPath = workingFolder + File.separator + PROPERTIES_FILE_NAME;
            File f = new File(propsPath);
            // String.getBytes() uses the platform default charset, while
            // Properties.load(InputStream) reads ISO 8859-1. The template text is plain ASCII, so
            // the two agree.
            Files.write(f.toPath(), builder.toString().getBytes());
            LOG.info("wrote template agent.properties file");
        } catch (IOException ex) {
            // A failed write is only logged; the caller then finds no file and skips loading.
            Logger.getLogger(DefaultProperties.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * If the file cannot be read, this returns before any field changes, so the values from the
     * constructor and the ini stay in place.
     */
    private void loadFromProps(Path path) {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            props.load(in);

        } catch (IOException ex) {
            //Use the defaults
            LOG.log(Level.SEVERE, null, ex);
            return;
        }

        // Unlike loadFromIni, there is no localhost guard here, so SERVER_URL=localhost replaces
        // any stored host.
        this.serverUrl = getString(props, "SERVER_URL", serverUrl);
        this.fileserver = getString(props, "DEVICETYPE_FILESERVER", fileserver);
        this.alfresco = getString(props, "DEVICETYPE_ALFRESCO", alfresco);
        this.o365 = getString(props, "DEVICETYPE_O365", o365);
        this.atlassian = getString(props, "DEVICETYPE_ATLASSIAN", atlassian);
        this.google = getString(props, "DEVICETYPE_GOOGLE", google);
        this.lock = getString(props, "LOCK_TO_MANAGER", lock);
        this.ocr = getString(props, "OCR", ocr);
        this.cacheFolder = getString(props, "DISK_CACHE_FOLDER", cacheFolder);
        this.loglevel = getString(props, "LOG_LEVEL", loglevel);
        this.logAllFiles = getString(props, "LOG_ALL_FILES", logAllFiles);
        this.tmpFolder = getString(props, "TMP", tmpFolder);
        // This is the only loader that sets the repository folder; the ini has no matching key.
        this.repositoryFolder = getString(props, "REPOSITORY_FOLDER", repositoryFolder);
        this.connectAppEnabled = getString(props, "USE_CONNECT_APP", connectAppEnabled);
        this.connectAppSecret = getString(props, "CONNECT_APP_SECRET", connectAppSecret);
        this.matchDecryptOverride = getString(props, "MATCH_DECRYPT_OVERRIDE", matchDecryptOverride);

        // Each number is parsed with its own catch, so a bad value only keeps that field's
        // previous value. Example: MESSAGING_PORT=abc keeps the stored port, yet RUN_GUARD_PORT is
        // still read. In loadFromIni, the first bad number ends all further reading.
        String lspStr = getString(props, "JMDNS_DISCOVERY_PORT", Integer.toString(this.jmDnsPort));
        // An empty value, as from an empty environment variable, skips the parse and keeps the
        // previous number.
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.jmDnsPort = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "JMDNS_DISCOVERY_PORT not a number? {0}", ex.getMessage());
            }

        }
        lspStr = getString(props, "UDP_DISCOVERY_PORT", Integer.toString(this.udp));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.udp = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "UDP_DISCOVERY_PORT not a number? {0}", ex.getMessage());
            }
        }
        lspStr = getString(props, "MESSAGING_PORT", Integer.toString(this.jmsPort));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.jmsPort = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "MESSAGING_PORT not a number? {0}", ex.getMessage());
            }
        }
        lspStr = getString(props, "RUN_GUARD_PORT", Integer.toString(this.rguard));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.rguard = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "RUN_GUARD_PORT not a number? {0}", ex.getMessage());
            }
        }
        lspStr = getString(props, "DISK_CACHE_MB", Integer.toString(this.cacheSizeMB));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.cacheSizeMB = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "DISK_CACHE_MB not a number? {0}", ex.getMessage());
            }
        }
        // No try is needed because Boolean.parseBoolean never throws; anything but "true" becomes
        // false.
        lspStr = getString(props, "DELETE_BITBUCKET_REPOS", Boolean.toString(this.bitbucketDeleteRepo));
        if (lspStr != null && !lspStr.isEmpty()) {

            this.bitbucketDeleteRepo = Boolean.parseBoolean(lspStr);
        }
        lspStr = getString(props, "PRE_CACHE", Boolean.toString(preCache));
        if (lspStr != null && !lspStr.isEmpty()) {

            this.preCache = Boolean.parseBoolean(lspStr);
        }

        // The properties keys also use the CACHE_TIMOUT spelling and must be written that way in
        // the file or environment.
        lspStr = getString(props, "CACHE_TIMOUT_MINS_TOP_LEVEL", Integer.toString(this.cacheTimeoutMinTopLevel));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.cacheTimeoutMinTopLevel = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "CACHE_TIMOUT_MINS_TOP_LEVEL not a number? {0}", ex.getMessage());
            }
        }
        lspStr = getString(props, "CACHE_TIMOUT_MINS_PERMISSIONS", Integer.toString(this.cacheTimeoutMinPermissions));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.cacheTimeoutMinPermissions = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "CACHE_TIMOUT_MINS_PERMISSIONS not a number? {0}", ex.getMessage());
            }
        }
        lspStr = getString(props, "CACHE_TIMOUT_MINS_USER_GROUPS", Integer.toString(this.cacheTimeoutMinUserGroups));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.cacheTimeoutMinUserGroups = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "CACHE_TIMOUT_MINS_USER_GROUPS not a number? {0}", ex.getMessage());
            }
        }

        lspStr = getString(props, "LOGIN_TIMEOUT", Integer.toString(this.loginTimeoutSeconds));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.loginTimeoutSeconds = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "LOGIN_TIMEOUT not a number? {0}", ex.getMessage());
            }
        }

        // RETRIES_500 and RETRIES_429 are read independently, so their order here has no effect.
        lspStr = getString(props, "RETRIES_500", Integer.toString(this.retries500));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.retries500 = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "RETRIES_500 not a number? {0}", ex.getMessage());
            }
        }

        lspStr = getString(props, "RETRIES_429", Integer.toString(this.retries429));
        if (lspStr != null && !lspStr.isEmpty()) {
            try {
                this.retries429 = Integer.parseInt(lspStr);
            } catch (NumberFormatException ex) {
                LOG.log(Level.WARNING, "RETRIES_429 not a number? {0}", ex.getMessage());
            }
        }

    }

    /**
     * Resolves one key, with an environment variable of the exact same name taking precedence over
     * the properties file, which in turn takes precedence over the default.
     */
    private String getString(Properties prop, String key, String defaultValue) {
        // System.getenv returns "" for a variable that is set but empty, and that empty string is
        // returned. Example: SERVER_URL set to nothing makes serverUrl "". Numeric keys treat ""
        // as absent and keep their previous value.
        String ret = System.getenv(key);

        if (ret != null) {
            LOG.log(Level.INFO, "loaded from env: value for {0}", key);
            return ret;
        }

        // Falls back to defaultValue when the key is missing. Every caller passes a non-null
        // default, so the result is never null.
        ret = prop.getProperty(key, defaultValue);

        // Logs only when the file's value differs from the current one, so a file value equal to
        // the stored one leaves no trace in the log.
        if (ret != null && !ret.equals(defaultValue)) {
            LOG.log(Level.INFO, "loaded from user properties file: value for {0}", key);
        }
        return ret;
    }

}
