/*
 * Plain holder of what identifies and describes this device: host name, description, id, user
 * name, IP address, database drivers, cloud credentials, device type, whether network shares are
 * followed, operating system, architecture, version and the static diagnostics. Each field is set
 * and read through a plain accessor with no checks or conversion. A new object starts with all
 * references null.
 */
package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Identity and capabilities of this device, sent to the server in REGISTER.
 */
public class DeviceDetails {

    private String hostname;
    private String deviceDescription;
    private String deviceId;
    private String deviceUserName;
    private String ipaddress;
    /**
     * The drivers are one string; how several are joined is up to the code that fills it.
     */
    private String dbdrivers;
    /**
     * Cloud credentials are one string. The accessors keep the field's spelling, so code that uses
     * them must match that spelling.
     */
    private String cloudCredentails;
    private DeviceType deviceType;
    /**
     * The field is a primitive, so it defaults to false rather than null.
     */
    private boolean followNetworkShares;
    private String os;
    private String arch;
    private String version;
    /**
     * The static diagnostics are nested here as a separate object and stay null unless
     * setStaticData is called.
     */
    private AgentDiagnosticsStaticData staticData;

    public DeviceDetails() {
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    public void setDeviceDescription(String deviceDescription) {
        this.deviceDescription = deviceDescription;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceUserName() {
        return deviceUserName;
    }

    public void setDeviceUserName(String deviceUserName) {
        this.deviceUserName = deviceUserName;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public void setIpaddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public String getDbdrivers() {
        return dbdrivers;
    }

    public void setDbdrivers(String dbdrivers) {
        this.dbdrivers = dbdrivers;
    }

    public String getCloudCredentails() {
        return cloudCredentails;
    }

    public void setCloudCredentails(String cloudCredentails) {
        this.cloudCredentails = cloudCredentails;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isFollowNetworkShares() {
        return followNetworkShares;
    }

    public void setFollowNetworkShares(boolean followNetworkShares) {
        this.followNetworkShares = followNetworkShares;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public AgentDiagnosticsStaticData getStaticData() {
        return staticData;
    }

    public void setStaticData(AgentDiagnosticsStaticData staticData) {
        this.staticData = staticData;
    }
}
