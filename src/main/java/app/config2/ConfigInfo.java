/*
 * Builds a ConfigInfo from an XML element by reading its direct element children, keeping
 * Information and Footer in its own fields and the configuration identity in inherited AppEntry
 * fields.
 */
package app.config2;

import app.common.CommonUtils;
import app.config.AppEntry;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigInfo extends AppEntry {
    private String information;
    private String footer;

    public static ConfigInfo parseConfigInfo(Node n) {
        ConfigInfo ci = new ConfigInfo();
        NodeList nl = n.getChildNodes();
        int cnt = nl.getLength();
        for (int i = 0; i < cnt; i++) {
            Node child = nl.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            String nn = child.getNodeName();
            // Other element names are ignored and a repeated element overwrites the earlier value.
            // The inherited fields are reused for configuration data: the version number goes into
            // kind, the checksum into iconUrl and the UUID into label.
            switch (nn) {
                case "Information":
                    ci.setInformation(child.getTextContent());
                    break;
                case "Footer":
                    ci.setFooter(child.getTextContent());
                    break;
                case "ConfigVersion":
                    ci.setKind(CommonUtils.parseIntOrDefault(child.getTextContent(), 0));
                    break;
                case "ConfigChecksum":
                    ci.setIconUrl(child.getTextContent());
                    break;
                case "ConfigUUID":
                    ci.setLabel(child.getTextContent());
                    break;
            }
        }
        return ci;
    }

    public String getInformation() {
        return information;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setInformation(String information) {
        this.information = information;
    }
}
