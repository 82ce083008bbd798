/*
 * Holds the metadata, install-tracking values and auto-install settings of one app, and builds an
 * instance from an XML manifest. parseManifest parses the string with external general and
 * parameter entities, external DTD loading and XInclude turned off, walks the direct element
 * children of the root, and routes each known element name to a setter; the nested settings
 * element goes to SettingsProfile.fromXml. Fields such as state, installStatus, errorCode,
 * retryCount, signature and checksum are never read from XML and are filled by callers through
 * setters. copyFrom overwrites a subset of the fields from another instance.
 */
package app.config2;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.common.CommonUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AppManifest {
    private String id;
    private String name, version, package_url, image_url, description, company, checksum;
    private long fileSize, created_time, lastUpdated;
    private long versionCode, installedTime;
    private int errorCode, state, installStatus, retryCount;
    private byte[] signature;
    private int deploymentTimeout;
    private boolean mandatory, enabled;
    private int autoUpdateMode, autoInstallCharging, autoInstallDeviceIdle, autoInstallNetwork;
    private SettingsProfile appSettings;

    public AppManifest() {
    }

    /**
     * Returns null instead of throwing when anything in the try fails: malformed XML, a null xml
     * (StringReader rejects null), a parser setup error, or an exception from
     * SettingsProfile.fromXml. An element missing from the XML leaves its field at the Java
     * default of null, 0 or false.
     */
    public static AppManifest parseManifest(String xml) {
        try {
            AppManifest app = new AppManifest();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Each of these three features is applied only if the parser accepts it; an
            // unsupported one is skipped silently, and parsing continues with that parser's own
            // default for it.
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setXIncludeAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            Element root = doc.getDocumentElement();
            // Only direct children of the root are scanned, so a Name element nested one level
            // deeper is ignored; the root's own tag name is never checked.
            NodeList list = root.getChildNodes();
            int cnt = list.getLength();
            for (int i = 0; i < cnt; i++) {
                Node node = list.item(i);
                // Skips the whitespace text and comment nodes between elements.
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                String nn = node.getNodeName();
                // getTextContent joins all descendant text, so an element that has child elements
                // yields their combined text.
                String nt = node.getTextContent();
                // Unknown element names fall through untouched. A repeated element overwrites the
                // earlier value, so with two Name elements the last one wins;
                // AppSettingsConfiguration is the one case where the first one is kept.
                switch (nn) {
                    case "Id":
                        app.setId(node.getTextContent());
                        break;
                    case "Name":
                        app.setName(nt);
                        break;
                    case "Description":
                        app.setDescription(nt);
                        break;
                    case "Company":
                        app.setCompany(nt);
                        break;
                    case "Version":
                        app.setVersion(nt);
                        break;
                    case "VersionCode":
                        // Each numeric element goes through CommonUtils.parseIntOrDefault with 0
                        // as the fallback argument; the int result widens to long for
                        // setVersionCode.
                        app.setVersionCode(CommonUtils.parseIntOrDefault(nt, 0));
                        break;
                    case "ImageURL":
                        app.setImageUrl(nt);
                        break;
                    case "PackageUrl":
                        app.setPackageUrl(nt);
                        break;
                    case "DeploymentTimeout":
                        app.setDeploymentTimeout(CommonUtils.parseIntOrDefault(nt, 0));
                        break;
                    case "AutoUpdateMode":
                        app.setAutoUpdateMode(CommonUtils.parseIntOrDefault(nt, 0));
                        break;
                    case "AutoInstallCharging":
                        app.setAutoInstallCharging(CommonUtils.parseIntOrDefault(nt, 0));
                        break;
                    case "AutoInstallDeviceIdle":
                        app.setAutoInstallDeviceIdle(CommonUtils.parseIntOrDefault(nt, 0));
                        break;
                    case "AutoInstallNetwork":
                        app.setAutoInstallNetwork(CommonUtils.parseIntOrDefault(nt, 0));
                        break;
                    case "AppSettingsConfiguration":
                        // only the first settings block is used
                        if (app.getAppSettings() == null) {
                            // Passes the whole element node, not its text, to
                            // SettingsProfile.fromXml.
                            app.setAppSettings(SettingsProfile.fromXml(node));
                        }
                }
            }
            return app;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps setFeature so that a feature this factory does not recognise does not stop parsing;
     * value is passed through unchanged.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException ignored) {
        }
    }

    /**
     * True for exactly two state codes, 1 and 2; the default 0, before setState is called, gives
     * false.
     */
    public boolean isActive() {
        return state == 2 || state == 1;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Keeps the caller's array reference, so later writes to that array change this manifest's
     * signature; getSignature returns that same reference.
     */
    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppSettings(SettingsProfile appSettings) {
        this.appSettings = appSettings;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }

    public void setAutoInstallCharging(int autoInstallCharging) {
        this.autoInstallCharging = autoInstallCharging;
    }

    public void setAutoInstallDeviceIdle(int autoInstallDeviceIdle) {
        this.autoInstallDeviceIdle = autoInstallDeviceIdle;
    }

    public void setAutoInstallNetwork(int autoInstallNetwork) {
        this.autoInstallNetwork = autoInstallNetwork;
    }

    public void setAutoUpdateMode(int autoUpdateMode) {
        this.autoUpdateMode = autoUpdateMode;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setInstalledTime(long installedTime) {
        this.installedTime = installedTime;
    }

    public void setDeploymentTimeout(int deploymentTimeout) {
        this.deploymentTimeout = deploymentTimeout;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreatedTime(long created_time) {
        this.created_time = created_time;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPackageUrl(String package_url) {
        this.package_url = package_url;
    }

    /**
     * Overwrites identity, version, download, state and auto-install fields from app, while
     * description, company, checksum, signature, fileSize, lastUpdated, installedTime, errorCode,
     * retryCount and enabled keep their current values. appSettings is assigned by reference, so
     * both manifests then share one SettingsProfile object. A null app throws NullPointerException
     * at the first read.
     */
    public void copyFrom(AppManifest app) {
        id = app.id;
        name = app.name;
        version = app.version;
        versionCode = app.versionCode;
        image_url = app.image_url;
        package_url = app.package_url;
        deploymentTimeout = app.deploymentTimeout;
        state = app.state;
        created_time = app.created_time;
        installStatus=app.installStatus;
        mandatory=app.mandatory;
        autoUpdateMode = app.autoUpdateMode;
        autoInstallCharging = app.autoInstallCharging;
        autoInstallDeviceIdle = app.autoInstallDeviceIdle;
        autoInstallNetwork = app.autoInstallNetwork;
        appSettings = app.appSettings;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getName() {
        return name;
    }

    public SettingsProfile getAppSettings() {
        return appSettings;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public int getAutoInstallCharging() {
        return autoInstallCharging;
    }

    public int getAutoInstallDeviceIdle() {
        return autoInstallDeviceIdle;
    }

    public int getAutoInstallNetwork() {
        return autoInstallNetwork;
    }

    public int getAutoUpdateMode() {
        return autoUpdateMode;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getCompany() {
        return company;
    }

    public long getInstalledTime() {
        return installedTime;
    }

    public int getDeploymentTimeout() {
        return deploymentTimeout;
    }

    public String getDescription() {
        return description;
    }

    public long getCreatedTime() {
        return created_time;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getImageUrl() {
        return image_url;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getId() {
        return id;
    }

    public String getPackageUrl() {
        return package_url;
    }

    public int getState() {
        return state;
    }

    public String getVersion() {
        return version;
    }

    public long getVersionCode() {
        return versionCode;
    }

}
