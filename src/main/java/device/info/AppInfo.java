/*
 * Plain holder for one application's details, filled through setters and read back by
 * DeviceInfo.toJson, which turns each instance into one entry of its Applications array. It has no
 * logic of its own: no validation, defaults or conversion beyond what the fields' types give.
 */
package device.info;

public class AppInfo {

    private String identifier;
    private String name;
    private String version;
    /**
     * This is the only numeric field, and toJson writes it as a number, so a value never set goes
     * out as 0 rather than as JSON null.
     */
    private long versionCode;
    private String status;
    private String managementFlags;
    private String firstInstalled;
    private String lastUpdate;
    /**
     * Sizes and dates are kept as free-form strings; toJson sends a null or empty value for any of
     * these string fields as JSON null, so "" and unset look the same on the wire.
     */
    private String bundleSize;
    private String dynamicSize;


    public String getBundleSize() {
        return bundleSize;
    }

    public String getDynamicSize() {
        return dynamicSize;
    }

    public String getFirstInstalled() {
        return firstInstalled;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getManagementFlags() {
        return managementFlags;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public String getVersion() {
        return version;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setBundleSize(String bundleSize) {
        this.bundleSize = bundleSize;
    }

    public void setDynamicSize(String dynamicSize) {
        this.dynamicSize = dynamicSize;
    }

    public void setFirstInstalled(String firstInstalled) {
        this.firstInstalled = firstInstalled;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setManagementFlags(String managementFlags) {
        this.managementFlags = managementFlags;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }
}
