/*
 * Holds one VPN profile read from an XML element, together with a SHA-256 hex hash of the user
 * password. The hash is what differsFrom compares, so two profiles can be compared without
 * comparing plain passwords. parseFromNode fills most fields from child elements. port and
 * timestamp are never read from XML and stay 0 unless their setters are called.
 */
package app.config2;

import app.common.CryptoUtils;
import app.config.AppEntry;

import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VpnConfiguration extends AppEntry {
    private String type;
    private String name;
    private String remoteHost;
    private String sharedSecret;
    private String userName;
    private String userPassword;
    private String userPasswordHash;
    private int port;
    private int encryptionLevel;
    private long timestamp;

    /**
     * Walks the direct element children once, and each name picks a setter. Most fields are set
     * only when the text is non-empty, so an empty element leaves the field null or 0.
     * ConfigChecksum and Name have no emptiness check: an empty Name is stored as "". If an
     * element appears twice, the later one wins. Non-numeric ConfigVersion or EncryptionLevel text
     * makes the call throw NumberFormatException.
     */
    public static VpnConfiguration parseFromNode(Node node) {
        VpnConfiguration vpnConfig = new VpnConfiguration();

        NodeList childNodes = node.getChildNodes();
        int nodesCount = childNodes.getLength();

        for (int i = 0; i < nodesCount; i++) {
            Node childNode = childNodes.item(i);

            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                if ("ConfigUUID".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    vpnConfig.setLabel(childNode.getTextContent());
                } else if ("ConfigVersion".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    vpnConfig.setKind(Integer.parseInt(childNode.getTextContent()));
                } else if ("ConfigDisplayName".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    vpnConfig.setUrl(childNode.getTextContent());
                } else if ("ConfigChecksum".equals(childNode.getNodeName())) {
                    vpnConfig.setIconUrl(childNode.getTextContent());
                } else if ("Name".equals(childNode.getNodeName())) {
                    String name = childNode.getTextContent();

                    // Names are capped at 32 characters: a 40-character name keeps only its first
                    // 32, and a name of 32 characters or fewer is stored as is.
                    if (name.length() > 32) {
                        name = name.substring(0, 32);
                    }

                    vpnConfig.setName(name);
                } else if ("EncryptionLevel".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    vpnConfig.setEncryptionLevel(Integer.parseInt(childNode.getTextContent()));
                } else if ("RemoteHost".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    vpnConfig.setRemoteHost(childNode.getTextContent());
                } else if ("SharedSecret".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    vpnConfig.setSharedSecret(childNode.getTextContent());
                } else if ("Type".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    vpnConfig.setType(childNode.getTextContent());
                } else if ("UserName".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    vpnConfig.setUserName(childNode.getTextContent());
                } else if ("UserPassword".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    vpnConfig.setUserPassword(childNode.getTextContent());
                    // The hash is taken from the same text as the stored password, so the two
                    // fields stay in step whenever the password comes from XML. Calling
                    // setUserPassword alone does not update the hash.
                    vpnConfig.setUserPasswordHash(CryptoUtils.sha256Hex(childNode.getTextContent()));
                }
            }
        }

        return vpnConfig;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public int getPort() {
        return port;
    }

    public String getType() {
        return type;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserPasswordHash() {
        return userPasswordHash;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns false for any entry that is not a VpnConfiguration. Otherwise the user name is
     * checked first, ignoring case: "Bob" against "bob" counts as equal, and then the password
     * hashes are compared. If this side's value is null, that check is skipped. If this side has a
     * value and the other side is null, the check reports a difference, because equalsIgnoreCase
     * and equals both return false for null.
     */
    public boolean differsFrom(AppEntry entry) {
        boolean result = false;

        if (entry instanceof VpnConfiguration) {
            VpnConfiguration otherVpnConfiguration = (VpnConfiguration) entry;

            if (userName != null && !userName.equalsIgnoreCase(otherVpnConfiguration.getUserName())) {
                result = true;
            } else if (userPasswordHash != null && !userPasswordHash.equals(otherVpnConfiguration.getUserPasswordHash())) {
                result = true;
            }
        }

        return result;
    }

    public void setEncryptionLevel(int encryptionLevel) {
        this.encryptionLevel = encryptionLevel;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setUserPasswordHash(String userPasswordHash) {
        this.userPasswordHash = userPasswordHash;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getEncryptionLevel() {
        return encryptionLevel;
    }
}
