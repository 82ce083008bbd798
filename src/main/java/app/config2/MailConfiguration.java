/*
 * Mail account settings as an AppEntry, built either from an XML element by fromXml or from a
 * database row by MailConfigurationStore. fromXml walks the element's direct children and maps
 * each known tag name onto a field. Several tags land in inherited AppEntry properties: the
 * configuration UUID is kept as the label, the version as the kind and the display name as the
 * url. Incoming and outgoing server settings are held separately, each with host, port, user name,
 * password and an integer security type.
 */
package app.config2;

import android.text.TextUtils;

import app.config.AppEntry;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MailConfiguration extends AppEntry {

    private String name;
    private String mailAddress;
    private String incomingHostName;
    private int incomingPort;
    private String incomingUsername;
    private String incomingPassword;
    private String outgoingHostName;
    private String outgoingUsername;
    private String outgoingPassword;
    private int outgoingPort;
    /**
     * fromXml never sets outgoingSecurityType, so on objects built from XML it stays 0; it is
     * filled only through its setter, for example when MailConfigurationStore reads a row.
     */
    private int outgoingSecurityType;

    private int incomingSecurityType;
    /**
     * status is also left at 0 by fromXml; MailConfigurationStore writes it to the Status column
     * and filters on it in listByStatus.
     */
    private int status;
    /**
     * protocol comes from the IncomingProtocol tag and column, so it describes the incoming
     * server.
     */
    private String protocol;

    /**
     * Unknown tags fall to the default branch and are ignored; a repeated tag overwrites the
     * earlier value, so the last one wins.
     */
    public static MailConfiguration fromXml(Node node) {
        MailConfiguration mailConfigurationEntry = new MailConfiguration();
        NodeList childNodes = node.getChildNodes();
        int nodeLength = childNodes.getLength();
        for (int i = 0; i < nodeLength; i++) {
            Node item = childNodes.item(i);
            // Only element nodes are read, so text, comment and other nodes are skipped.
            // Elements with empty text are skipped too, so they never clear or zero a field.
            // getTextContent also includes text from nested elements.
            if (Node.ELEMENT_NODE == item.getNodeType() && item.getNodeName() != null && !TextUtils.isEmpty(item.getTextContent())) {
                String nodeName = item.getNodeName();
                switch (nodeName) {
                    case "IncomingHostName":
                        mailConfigurationEntry.setIncomingHostName(item.getTextContent());
                        break;
                    case "IncomingPort":
                        // Integer.parseInt throws NumberFormatException on text such as "993 "
                        // with a trailing space, and that exception leaves fromXml, ending the
                        // whole parse; OutgoingPort and ConfigVersion behave the same way.
                        mailConfigurationEntry.setIncomingPort(Integer.parseInt(item.getTextContent()));
                        break;
                    case "IncomingUsername":
                        mailConfigurationEntry.setIncomingUsername(item.getTextContent());
                        break;
                    case "ConfigUUID":
                        // The configuration UUID goes into the inherited label, which
                        // MailConfigurationStore writes to and matches on the UUID column.
                        mailConfigurationEntry.setLabel(item.getTextContent());
                        break;
                    case "IncomingUseSSL":
                        // Boolean.parseBoolean gives true only for "true" in any letter case, so
                        // "1" or "yes" yield security type 0.
                        mailConfigurationEntry.setIncomingSecurityType(Boolean.parseBoolean(item.getTextContent()) ? 1 : 0);
                        break;
                    case "OutgoingHostName":
                        mailConfigurationEntry.setOutgoingHostName(item.getTextContent());
                        break;
                    case "IncomingPassword":
                        mailConfigurationEntry.setIncomingPassword(item.getTextContent());
                        break;
                    case "OutgoingUsername":
                        mailConfigurationEntry.setOutgoingUsername(item.getTextContent());
                        break;
                    case "Name":
                        mailConfigurationEntry.setName(item.getTextContent());
                        break;
                    case "MailAddress":
                        mailConfigurationEntry.setMailAddress(item.getTextContent());
                        break;
                    case "ConfigVersion":
                        // The version number is kept in the inherited kind property, which
                        // MailConfigurationStore stores in the Version column.
                        mailConfigurationEntry.setKind(Integer.parseInt(item.getTextContent()));
                        break;
                    case "ConfigDisplayName":
                        // The display name is kept in the inherited url property, which
                        // MailConfigurationStore stores in the DisplayName column.
                        mailConfigurationEntry.setUrl(item.getTextContent());
                        break;
                    case "OutgoingPort":
                        mailConfigurationEntry.setOutgoingPort(Integer.parseInt(item.getTextContent()));
                        break;
                    case "OutgoingPassword":
                        mailConfigurationEntry.setOutgoingPassword(item.getTextContent());
                        break;
                    case "IncomingProtocol":
                        mailConfigurationEntry.setProtocol(item.getTextContent());
                        break;
                    default:
                        break;
                }
            }
        }
        // Fields whose tag was absent or empty keep the Java defaults, null for strings and 0 for
        // ints.
        return mailConfigurationEntry;
    }

    public String getIncomingPassword() {
        return this.incomingPassword;
    }

    public int getIncomingPort() {
        return this.incomingPort;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public int getIncomingSecurityType() {
        return this.incomingSecurityType;
    }

    public String getIncomingUsername() {
        return this.incomingUsername;
    }

    public String getMailAddress() {
        return this.mailAddress;
    }

    public String getName() {
        return this.name;
    }

    public String getOutgoingHostName() {
        return this.outgoingHostName;
    }

    public String getOutgoingPassword() {
        return this.outgoingPassword;
    }

    public int getOutgoingPort() {
        return this.outgoingPort;
    }

    public int getOutgoingSecurityType() {
        return this.outgoingSecurityType;
    }

    public String getOutgoingUsername() {
        return this.outgoingUsername;
    }

    public int getStatus() {
        return this.status;
    }

    public void setIncomingHostName(String incomingHostName) {
        this.incomingHostName = incomingHostName;
    }

    public void setIncomingPassword(String incomingPassword) {
        this.incomingPassword = incomingPassword;
    }

    public void setIncomingPort(int incomingPort) {
        this.incomingPort = incomingPort;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setIncomingSecurityType(int incomingSecurityType) {
        this.incomingSecurityType = incomingSecurityType;
    }

    public void setIncomingUsername(String incomingUsername) {
        this.incomingUsername = incomingUsername;
    }

    public void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOutgoingHostName(String outgoingHostName) {
        this.outgoingHostName = outgoingHostName;
    }

    public void setOutgoingPassword(String outgoingPassword) {
        this.outgoingPassword = outgoingPassword;
    }

    public void setOutgoingPort(int outgoingPort) {
        this.outgoingPort = outgoingPort;
    }

    public void setOutgoingSecurityType(int outgoingSecurityType) {
        this.outgoingSecurityType = outgoingSecurityType;
    }

    public void setOutgoingUsername(String outgoingUsername) {
        this.outgoingUsername = outgoingUsername;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getIncomingHostName() {
        return incomingHostName;
    }
}
