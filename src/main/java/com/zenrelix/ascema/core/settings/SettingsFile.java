/*
 * Holds the agent's settings as string properties in memory and mirrors them to an AES-256
 * encrypted file. getInstance builds one shared store on the working folder's file and then runs
 * the DefaultProperties overlay on it. The constructor decrypts and loads the file, then creates a
 * device id if none is stored. Every setter goes through put, which updates the properties and
 * rewrites the whole file via a temporary sibling that is moved into place. Getters read through
 * get, getInt or getBool, which return a built-in default when a key is absent or, for numbers,
 * cannot be parsed.
 */
package com.zenrelix.ascema.core.settings;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.jms.QueueNames;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;
import org.jasypt.util.binary.AES256BinaryEncryptor;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;

/**
 * The agent's persistent settings, kept encrypted in epconfig.bin in the working folder. The key
 * is derived from this machine's processor identity, so the file only opens on the machine that
 * wrote it, and only the agent's user may read it. Every change is written at once. On first use
 * the stored values are overlaid with agent.ini, agent.properties and the environment by
 * DefaultProperties.
 */
public class SettingsFile {

    private static final Logger LOG = LogManager.getLogger();

    /**
     * Package-private; the load-order test resolves its store path with this name.
     */
    static final String FILE_NAME = "epconfig.bin";
    /**
     * Local time without a zone, to milliseconds; used only for the cloud credentials timestamp.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    /**
     * Property names inside the file. Renaming one leaves any value stored under the old name
     * unread, and its getter then falls back to the default.
     */
    private static final String UUID_KEY = "uuid";
    private static final String SERVER_URL = "serverUrl";
    private static final String MESSAGE_PORT = "messageServerPort";
    private static final String UDP_PORT = "udpPort";
    private static final String DNS_PORT = "dnsPort";
    private static final String GUARD_PORT = "runningGuardPort";
    private static final String PKEY = "pkey";
    private static final String LOCK_PKEY = "lockPKey";
    private static final String DEVICE_TYPE = "deviceType";
    private static final String FOLLOW_SHARES = "followNetworkShares";
    private static final String LOG_LEVEL = "logLevel";
    private static final String LOG_ALL_FILES = "logAllFiles";
    private static final String OCR = "ocr";
    private static final String TMP = "tmp";
    private static final String CACHE_FOLDER = "cacheFolderOverride";
    private static final String CACHE_SIZE = "cacheSizeMB";
    private static final String LAST_LOADED = "lastLoaded";
    private static final String MIGRATED_510 = "migrated510";
    private static final String MATCH_DECRYPT_OVERRIDE = "matchDecryptOverride";
    private static final String CLOUD_CREDENTIALS = "cloudCredentials";
    private static final String CLOUD_CREDENTIALS_DATE = "cloudCredentialsSet";
    private static final String CACHE_KEY = "cacheKey";
    private static final String DELETE_REPO = "deleteRepo";
    private static final String TIMEOUT_PERMISSIONS = "cacheTimeoutMinutesPermissions";
    private static final String TIMEOUT_TOP_LEVEL = "cacheTimeoutMinutesTopLevel";
    private static final String TIMEOUT_USER_GROUPS = "cacheTimeoutMinutesUserGroups";
    private static final String PRE_CACHE = "preCache";
    private static final String LOGIN_TIMEOUT = "loginTimeout";
    private static final String RETRIES_429 = "maxRetries429";
    private static final String RETRIES_500 = "maxRetries500";
    private static final String CONNECT_SECRET = "atlassianConnectSecret";
    private static final String USE_CONNECT_APP = "useConnectApp";
    private static final String UI_PROTOCOL = "serverUIProtocol";
    private static final String UI_HOST = "serverUIHost";
    private static final String UI_PORT = "serverUIPort";
    private static final String UI_ALERT_URL = "serverUIAlertUrl";

    /**
     * Created lazily by getInstance. Stores built directly with the package-private constructor,
     * as the tests do, never replace it.
     */
    private static SettingsFile instance;
    /**
     * Computed once per process and shared by every store, so all of them encrypt with the same
     * password.
     */
    private static String machineKey;

    private final Path file;
    /**
     * Its password is set in the constructor before load, so decrypting the existing file and
     * encrypting later saves use the same key.
     */
    private final AES256BinaryEncryptor encryptor = new AES256BinaryEncryptor();
    /**
     * Holds every value as a string; a key that was never set is absent, while one set to null is
     * present as an empty string.
     */
    private final Properties values = new Properties();

    /**
     * Synchronized on the class, so concurrent first calls create and overlay only one store.
     */
    public static synchronized SettingsFile getInstance() {
        if (instance == null) {
            // Set before the overlay runs, so code reached from it sees this instance.
            instance = new SettingsFile(Paths.get(WorkingFolder.getWorkingFolder(), FILE_NAME));
            instance.applyDefaultProperties();
        }
        return instance;
    }

    /**
     * Opens the store at the given file, creating the device id on first use.
     */
    SettingsFile(Path file) {
        this.file = file;
        // This must come before load, which decrypts with it.
        encryptor.setPassword(machineKey());
        load();
        // An empty id means the file was new, unreadable or lacked one. put then saves at once, so
        // constructing a store always leaves a file behind, which is why a reopened store keeps
        // the same id.
        if (get(UUID_KEY, "").isEmpty()) {
            put(UUID_KEY, UUID.randomUUID().toString());
            LOG.info("Created device id");
        }
    }

    /**
     * Overlays agent.ini, agent.properties and the environment onto the stored values.
     */
    void applyDefaultProperties() {
        // A store built with only the constructor reflects the file alone; the load-order test
        // relies on this to read back what an earlier overlay wrote.
        new DefaultProperties(this).setDefaultProperties();
    }

    /**
     * The key joins four processor identifier strings. The same hardware gives the same key, so
     * the file opens again after a restart. A change in any reported field makes the old file
     * undecryptable, and load then starts from defaults.
     */
    private static synchronized String machineKey() {
        if (machineKey == null) {
            CentralProcessor.ProcessorIdentifier p = new SystemInfo().getHardware().getProcessor().getProcessorIdentifier();
            machineKey = p.getFamily() + p.getIdentifier() + p.getProcessorID() + p.getModel();
        }
        return machineKey;
    }

    private synchronized void load() {
        // A missing file leaves the properties empty, and the constructor's first put creates it.
        if (!Files.exists(file)) {
            LOG.info("No settings at {}", file);
            return;
        }
        try {
            // The whole file is decrypted in memory and then parsed in properties format; a wrong
            // key surfaces as EncryptionOperationNotPossibleException.
            byte[] plain = encryptor.decrypt(Files.readAllBytes(file));
            values.load(new ByteArrayInputStream(plain));
        } catch (IOException | EncryptionOperationNotPossibleException ex) {
            // Unreadable or written on another machine: start again from the defaults.
            LOG.warn("Cannot read settings {}, starting afresh: {}", file, ex.toString());
            // values.load may already have read some keys before failing, so they are cleared. The
            // next put overwrites the old file with the fresh values, which also replaces the
            // device id.
            values.clear();
        }
    }

    private synchronized void save() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Serializes every property on each save, not only the changed one.
            values.store(out, null);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // Creates the working folder when it does not exist yet, so the first save in a new
            // location succeeds.
            Files.createDirectories(file.toAbsolutePath().getParent());
            if (tmp.getFileSystem().supportedFileAttributeViews().contains("posix")) {
                // the key comes from the processor identity, which any user can read, so only the
                // agent's own user may read the file
                Files.deleteIfExists(tmp);
                Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            // On file systems without POSIX views, Files.write creates the temporary file with the
            // platform's default permissions.
            Files.write(tmp, encryptor.encrypt(out.toByteArray()));
            // With ATOMIC_MOVE, a reader sees either the old file or the new one whole. If the
            // file system cannot move atomically, the IOException is logged below and the old file
            // stays.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            // Errors are logged, not thrown, so setters never fail. Memory then holds the new
            // value while the file may lag until a later save succeeds.
            LOG.error("Cannot write settings {}: {}", file, ex.toString());
        }
    }

    /**
     * The default applies only when the key is absent, so a value stored as empty reads as empty.
     * For example, after setLogLevel(null), getLogLevel returns "" rather than "warn".
     */
    private synchronized String get(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    private synchronized void put(String key, String value) {
        // Properties rejects null values, so null becomes an empty string. Each call rewrites the
        // file, so setting two keys writes it twice.
        values.setProperty(key, value == null ? "" : value);
        save();
    }

    private int getInt(String key, int defaultValue) {
        try {
            // A stored value that is not a number, such as "big", returns the default instead of
            // throwing.
            return Integer.parseInt(get(key, Integer.toString(defaultValue)));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    private boolean getBool(String key, boolean defaultValue) {
        // Boolean.parseBoolean is true only for "true" in any letter case. A stored "yes" or "1"
        // therefore reads as false, even for keys whose default is true, such as lockPKey and
        // preCache.
        return Boolean.parseBoolean(get(key, Boolean.toString(defaultValue)));
    }

    public String getUUID() {
        return get(UUID_KEY, "");
    }

    public String getServerUrl() {
        return get(SERVER_URL, "");
    }

    public void setServerUrl(String serverUrl) {
        put(SERVER_URL, serverUrl);
    }

    public int getMessageServerPort() {
        return getInt(MESSAGE_PORT, QueueNames.MESSAGE_BROKER_PORT);
    }

    public void setMessageServerPort(int port) {
        put(MESSAGE_PORT, Integer.toString(port));
    }

    public int getUDPPort() {
        return getInt(UDP_PORT, 49223);
    }

    public void setUDPPort(int port) {
        put(UDP_PORT, Integer.toString(port));
    }

    public int getDnsPort() {
        return getInt(DNS_PORT, 49222);
    }

    public void setDnsPort(int port) {
        put(DNS_PORT, Integer.toString(port));
    }

    public int getRunningGuardPort() {
        return getInt(GUARD_PORT, DefaultProperties.RUNNING_GUARD_PORT);
    }

    public void setRunningGuardPort(int port) {
        put(GUARD_PORT, Integer.toString(port));
    }

    /**
     * The server's public key as text, empty until pre-registration stored one.
     */
    public String getPKey() {
        return get(PKEY, "");
    }

    public void setPKey(String pkey) {
        put(PKEY, pkey);
    }

    public Boolean getLockPKey() {
        // Boxed, but never null, because getBool returns a primitive.
        return getBool(LOCK_PKEY, true);
    }

    public void setLockPKey(boolean lock) {
        put(LOCK_PKEY, Boolean.toString(lock));
    }

    public DeviceType getDeviceType() {
        try {
            // valueOf matches the exact constant name, so an unknown or differently cased stored
            // name falls back to ENDPOINT.
            return DeviceType.valueOf(get(DEVICE_TYPE, DeviceType.ENDPOINT.name()));
        } catch (IllegalArgumentException ex) {
            return DeviceType.ENDPOINT;
        }
    }

    public void setDeviceType(DeviceType type) {
        put(DEVICE_TYPE, type.name());
    }

    public boolean getFollowNetworkShares() {
        return getBool(FOLLOW_SHARES, false);
    }

    public void setFollowNetworkShares(boolean follow) {
        put(FOLLOW_SHARES, Boolean.toString(follow));
    }

    public String getLogLevel() {
        return get(LOG_LEVEL, "warn");
    }

    public void setLogLevel(String level) {
        put(LOG_LEVEL, level);
    }

    public Boolean getLogAllFiles() {
        return getBool(LOG_ALL_FILES, false);
    }

    public void setLogAllFiles(boolean logAll) {
        put(LOG_ALL_FILES, Boolean.toString(logAll));
    }

    public Boolean getOCREnabled() {
        return getBool(OCR, false);
    }

    public void setOCREnabled(boolean ocr) {
        put(OCR, Boolean.toString(ocr));
    }

    public String getTmp() {
        return get(TMP, "");
    }

    public void setTmp(String tmp) {
        put(TMP, tmp);
    }

    public String getCacheFolderOverride() {
        return get(CACHE_FOLDER, "");
    }

    public void setCacheFolderOverride(String folder) {
        put(CACHE_FOLDER, folder);
    }

    public int getCacheSizeMB() {
        return getInt(CACHE_SIZE, 500);
    }

    public void setCacheSizeMB(int mb) {
        put(CACHE_SIZE, Integer.toString(mb));
    }

    public String getLastLoaded() {
        return get(LAST_LOADED, "");
    }

    public void setLastLoaded(String lastLoaded) {
        put(LAST_LOADED, lastLoaded);
    }

    public boolean getMigrated510() {
        return getBool(MIGRATED_510, false);
    }

    public void setMigrated510(Boolean migrated) {
        put(MIGRATED_510, migrated.toString());
    }

    public String getMatchDecryptOverride() {
        return get(MATCH_DECRYPT_OVERRIDE, "");
    }

    public void setMatchDecryptOverride(String key) {
        put(MATCH_DECRYPT_OVERRIDE, key);
    }

    public Optional<CloudCredentials> getCloudCredentials() {
        // The JSON is parsed on every call and never cached. GitCommandRunner reads the
        // credentials through this method for each git run and URL it checks.
        String json = get(CLOUD_CREDENTIALS, "");
        if (json.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(CloudCredentials.fromJSON(json));
        } catch (JsonProcessingException ex) {
            LOG.warn("Stored cloud credentials unreadable: {}", ex.getMessage());
            // Malformed JSON is logged and then treated as if no credentials were stored.
            return Optional.empty();
        }
    }

    /**
     * Stores the credentials and the time they were set.
     */
    public void setCloudCredentials(CloudCredentials credentials) {
        // The credentials are saved first and the timestamp after, so the file is written twice.
        put(CLOUD_CREDENTIALS, credentials.toJSON());
        put(CLOUD_CREDENTIALS_DATE, DATE_FORMAT.format(LocalDateTime.now()));
    }

    /**
     * @return when cloud credentials were last stored, empty if never
     */
    public String getDateCloudCrentialsSet() {
        return get(CLOUD_CREDENTIALS_DATE, "");
    }

    public String getCacheKey() {
        return get(CACHE_KEY, "");
    }

    public void setCacheKey(String key) {
        put(CACHE_KEY, key);
    }

    public boolean getDeleteRepo() {
        return getBool(DELETE_REPO, false);
    }

    public void setDeleteRepo(boolean delete) {
        put(DELETE_REPO, Boolean.toString(delete));
    }

    public int getCacheTimeoutMinutesPermissions() {
        return getInt(TIMEOUT_PERMISSIONS, 120);
    }

    public void setCacheTimeoutMinutesPermissions(int minutes) {
        put(TIMEOUT_PERMISSIONS, Integer.toString(minutes));
    }

    public int getCacheTimeoutMinutesTopLevel() {
        return getInt(TIMEOUT_TOP_LEVEL, 120);
    }

    public void setCacheTimeoutMinutesTopLevel(int minutes) {
        put(TIMEOUT_TOP_LEVEL, Integer.toString(minutes));
    }

    public int getCacheTimeoutMinutesUserGroups() {
        return getInt(TIMEOUT_USER_GROUPS, 120);
    }

    public void setCacheTimeoutMinutesUserGroups(int minutes) {
        put(TIMEOUT_USER_GROUPS, Integer.toString(minutes));
    }

    public boolean getPreCache() {
        return getBool(PRE_CACHE, true);
    }

    public void setPreCache(boolean preCache) {
        put(PRE_CACHE, Boolean.toString(preCache));
    }

    public int getLoginTimeout() {
        return getInt(LOGIN_TIMEOUT, DefaultProperties.PLATFORM_LOGIN_TIMEOUT_SECONDS);
    }

    public void setLoginTimeout(int seconds) {
        put(LOGIN_TIMEOUT, Integer.toString(seconds));
    }

    public int getConnectAppTimeout() {
        // Not stored and has no setter; it always returns the DefaultProperties constant.
        return DefaultProperties.CONNECT_APP_TIMEOUT_SECONDS;
    }

    public int getMaxRetries429() {
        return getInt(RETRIES_429, DefaultProperties.MAX_RETRIES_ON_429_DEFAULT);
    }

    public void setMaxRetries429(int retries) {
        put(RETRIES_429, Integer.toString(retries));
    }

    public int getMaxRetries500() {
        return getInt(RETRIES_500, DefaultProperties.MAX_RETRIES_ON_500_DEFAULT);
    }

    public void setMaxRetries500(int retries) {
        put(RETRIES_500, Integer.toString(retries));
    }

    public String getAtlassianConnectSecret() {
        return get(CONNECT_SECRET, "");
    }

    public void setAtlassianConnectSecret(String secret) {
        put(CONNECT_SECRET, secret);
    }

    public Boolean getUseConnectApp() {
        return getBool(USE_CONNECT_APP, false);
    }

    public void setUseConnectApp(boolean use) {
        put(USE_CONNECT_APP, Boolean.toString(use));
    }

    public String getRepositoryFolder() {
        // Taken from WorkingFolder, not from the encrypted file.
        return WorkingFolder.getRepositoryFolder();
    }

    public String getServerUIProtocol() {
        // The default already includes the "://" separator, so the stored value is the whole
        // prefix that goes before a host.
        return get(UI_PROTOCOL, "https://");
    }

    public void setServerUIProtocol(String protocol) {
        put(UI_PROTOCOL, protocol);
    }

    /**
     * The host of the server's web UI, or the messaging server's address when none is stored.
     */
    public String getServerUIHostOrServerUrl() {
        String host = get(UI_HOST, "");
        // An empty stored host, including one stored as null, falls back to getServerUrl, which
        // can itself be empty.
        return host.isEmpty() ? getServerUrl() : host;
    }

    public void setServerUIHostOrServerUrl(String host) {
        put(UI_HOST, host);
    }

    public String getServerUIPort() {
        // Kept as text; an empty string means no port is stored.
        return get(UI_PORT, "");
    }

    public void setServerUIPort(String port) {
        put(UI_PORT, port);
    }

    public String getServerUIAlertUrl() {
        return get(UI_ALERT_URL, "");
    }

    public void setServerUIAlertUrl(String alertUrl) {
        put(UI_ALERT_URL, alertUrl);
    }
}
