/*
 * Represents one Exchange mail account, filled either from a configuration XML element by
 * parseAccount or from a database row by ExchangeAccountStore. Configuration identity sits in
 * inherited AppEntry fields (label holds the UUID, kind the version, url the display name, iconUrl
 * the checksum), while server, credential, sync and flag values live in this class. isSameAccount
 * compares domain, user name and email address, not id or UUID.
 */
package app.config2;

import app.common.CryptoUtils;
import app.config.AppEntry;

import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExchangeAccount2 extends AppEntry {
    private int daysToSync;
    private String domainName, userName, password, passwordHash, emailAddress, serverName;
    private boolean useOAuth;
    /**
     * Defaults to true, so an account parsed without a usable UseSSL element uses SSL.
     */
    private boolean useSSL = true;
    /**
     * Database row id; parseAccount never sets it, so a freshly parsed account holds 0.
     */
    private long id;
    private int status;
    /**
     * ExchangeAccountStore persists this value in the AccountId column.
     */
    private long lastSyncTime;

    public ExchangeAccount2() {
    }

    /**
     * ConfigVersion and DaysToSync use Integer.parseInt, so non-numeric text such as "7d" throws
     * NumberFormatException out of this method, while empty text leaves the field at its default.
     * MailAddress, ServerName, UserName and the identity texts are stored even when empty.
     */
    public static ExchangeAccount2 parseAccount(Node n) {
        ExchangeAccount2 ea = new ExchangeAccount2();
        NodeList nl = n.getChildNodes();
        int cnt = nl.getLength();
        for (int i = 0; i < cnt; i++) {
            Node child = nl.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            String nn = child.getNodeName();
            if ("ConfigUUID".equals(nn)) ea.setLabel(child.getTextContent()); //uuid for ex account;
            else if ("ConfigVersion".equals(nn)) {
                String t = child.getTextContent();
                if (!TextUtils.isEmpty(t)) ea.setKind(Integer.parseInt(t));
            } else if ("ConfigDisplayName".equals(child.getNodeName()))
                ea.setUrl(child.getTextContent());
            else if ("ConfigChecksum".equals(nn)) ea.setIconUrl(child.getTextContent());
            else if ("DaysToSync".equals(nn)) {
                String t = child.getTextContent();
                if (!TextUtils.isEmpty(t)) ea.setDaysToSync(Integer.parseInt(t));
            } else if ("DomainName".equals(nn)) {
                String t = child.getTextContent();
                if (!TextUtils.isEmpty(t)) ea.setDomainName(t);
            } else if ("MailAddress".equals(nn))
                ea.setEmailAddress(child.getTextContent());
            else if ("Password".equals(nn)) {
                String t = child.getTextContent();
                // An empty Password element leaves both password and hash null; otherwise the
                // plain text and its SHA-256 hex digest are both kept, and only the hash is
                // written to the database by ExchangeAccountStore.
                if (!TextUtils.isEmpty(t)) {
                    ea.setPassword(t);
                    ea.setPasswordHash(CryptoUtils.sha256Hex(t));
                }
            } else if ("ServerName".equals(nn))
                ea.setServerName(child.getTextContent());
            else if ("UserName".equals(nn))
                ea.setUserName(child.getTextContent());
            else if ("UseSSL".equals(nn)) {
                String t = child.getTextContent();
                // Boolean.parseBoolean is true only for "true" in any letter case, so "1" or "yes"
                // turn SSL off, while an empty element keeps the default true.
                if (!TextUtils.isEmpty(t)) ea.setUseSSL(Boolean.parseBoolean(t));
            } else if ("UseOAuthAuthentication".equals(nn)){
                String t = child.getTextContent();
                if (!TextUtils.isEmpty(t)) ea.setUseOAuth(Boolean.parseBoolean(t));
            }
        }
        return ea;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public int getDaysToSync() {
        return daysToSync;
    }

    public void setDaysToSync(int daysToSync) {
        this.daysToSync = daysToSync;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isUseOAuth() {
        return useOAuth;
    }

    public void setUseOAuth(boolean useOAuth) {
        this.useOAuth = useOAuth;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Casts app without a check, so any other AppEntry subtype throws ClassCastException. Domain,
     * user name and email must each match ignoring case, with null equal only to null: "CORP" and
     * "bob" match "corp" and "Bob" when the emails agree, but a null domain never matches "corp".
     */
    public boolean isSameAccount(AppEntry app) {
        ExchangeAccount2 other = (ExchangeAccount2) app;
        return (domainName != null ? domainName.equalsIgnoreCase(other.domainName) : other.domainName == null) &&
                (userName != null ? userName.equalsIgnoreCase(other.userName) : other.userName == null) &&
                (emailAddress != null ? emailAddress.equalsIgnoreCase(other.emailAddress) : other.emailAddress == null);
    }
}
