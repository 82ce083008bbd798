/*
 * Builds an APN profile from the child elements of one XML node and holds the result as plain
 * fields. fromXml walks the node's direct children once, matches each element name exactly and
 * routes its text to a setter. Three of the names feed setters inherited from AppEntry, and the
 * rest fill the APN string fields. Every other member is a getter or setter with no logic, so
 * parsed values stay as read until a caller replaces them.
 */
package app.config2;

import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.config.AppEntry;

public class ApnProfile extends AppEntry {

    /**
     * fromXml never sets this, so it stays 0 unless setCreationTime is called; lastUpdate behaves
     * the same way, and active stays false until setActive is called.
     */
    private long creationTime;
    private long lastUpdate;
    private boolean active;
    private String authType;
    private String mcc;
    private String mnc;
    private String apn;
    private String mmsPort;
    private String mmsProxy;
    private String mmsc;
    private String username;
    private String password;
    private String server;
    private String proxy;
    private String proxyPort;
    private String type;

    /**
     * Only direct children that are element nodes are examined, so whitespace text and comments
     * between elements are skipped. An element with empty text is ignored, which leaves that field
     * null rather than "". Unknown names are dropped silently, and a repeated name overwrites the
     * earlier value. getTextContent joins the text of all descendants, so nested markup inside an
     * element such as APN is flattened into one string.
     */
    public static ApnProfile fromXml(Node elem) {
        ApnProfile profile = new ApnProfile();
        NodeList list = elem.getChildNodes();
        for (int i = 0, len = list.getLength(); i < len; i++) {
            Node item = list.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                if ("ConfigUUID".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setLabel(item.getTextContent());
                } else if ("ConfigVersion".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    // Non-empty text that is not a decimal integer, such as "1.0", makes parseInt
                    // throw NumberFormatException out of fromXml, and the partly filled profile is
                    // never returned.
                    profile.setKind(Integer.parseInt(item.getTextContent()));
                } else if ("ConfigDisplayName".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setUrl(item.getTextContent());
                } else if ("APN".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setApn(item.getTextContent());
                } else if ("AuthType".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setAuthType(item.getTextContent());
                } else if ("MCC".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setMcc(item.getTextContent());
                } else if ("MMSPort".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setMmsPort(item.getTextContent());
                } else if ("MMSProxy".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setMmsProxy(item.getTextContent());
                } else if ("MMSC".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setMmsc(item.getTextContent());
                } else if ("MNC".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setMnc(item.getTextContent());
                } else if ("Password".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setPassword(item.getTextContent());
                } else if ("ProxyPort".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    // Names are compared in full with equals, so "ProxyPort" and "Proxy" never
                    // match each other and the order of these two branches does not matter.
                    profile.setProxyPort(item.getTextContent());
                } else if ("Proxy".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setProxy(item.getTextContent());
                } else if ("Server".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setServer(item.getTextContent());
                } else if ("Type".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setType(item.getTextContent());
                } else if ("Username".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setUsername(item.getTextContent());
                }
            }
        }
        // A node with no matching children still yields a profile, with every string field null.
        return profile;
    }

    /**
     * Plain accessors with no validation; ports and codes are kept as strings, so a value like
     * "8080" is never parsed or range-checked here.
     */
    public long getCreationTime() { return creationTime; }
    public long getLastUpdate() { return lastUpdate; }
    public String getApn() { return apn; }
    public boolean isActive() { return active; }
    public String getAuthType() { return authType; }
    public String getProxyPort() { return proxyPort; }
    public String getMcc() { return mcc; }
    public String getMmsPort() { return mmsPort; }
    public String getMmsProxy() { return mmsProxy; }
    public String getMmsc() { return mmsc; }
    public String getMnc() { return mnc; }
    public String getPassword() { return password; }
    public void setApn(String apn) { this.apn = apn; }
    public void setLastUpdate(long lastUpdate) { this.lastUpdate = lastUpdate; }
    public void setAuthType(String authType) { this.authType = authType; }
    public void setCreationTime(long creationTime) { this.creationTime = creationTime; }
    public String getProxy() { return proxy; }
    public String getServer() { return server; }
    public String getType() { return type; }
    public String getUsername() { return username; }
    public void setMcc(String mcc) { this.mcc = mcc; }
    public void setMmsPort(String mmsPort) { this.mmsPort = mmsPort; }
    public void setMmsProxy(String mmsProxy) { this.mmsProxy = mmsProxy; }
    public void setMmsc(String mmsc) { this.mmsc = mmsc; }
    public void setMnc(String mnc) { this.mnc = mnc; }
    public void setPassword(String password) { this.password = password; }
    public void setProxyPort(String proxyPort) { this.proxyPort = proxyPort; }
    public void setActive(boolean active) { this.active = active; }
    public void setProxy(String proxy) { this.proxy = proxy; }
    public void setServer(String server) { this.server = server; }
    public void setType(String type) { this.type = type; }
    public void setUsername(String username) { this.username = username; }
}
