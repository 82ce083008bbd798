/*
 * Builds an MdmConfig from an XML element by reading its direct element children by tag name,
 * ignoring unknown tags and non-element nodes. Scalar tags are stored through setters inherited
 * from AppEntry, and two tags fill the notification package lists. Both lists start empty, so a
 * missing tag leaves an empty list rather than null.
 */
package app.config;

import android.text.TextUtils;

import app.common.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MdmConfig extends AppEntry {

    private List<String> disabledPackages = new ArrayList<String>();
    private List<String> enabledPackages = new ArrayList<String>();

    public static MdmConfig parseConfig(Node node) {
        MdmConfig config = new MdmConfig();
        NodeList list = node.getChildNodes();
        int size = list.getLength();
        // If a tag repeats, the later element overwrites the earlier one.
        for (int n = 0; n < size; n++) {
            Node child = list.item(n);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                // The inherited setters take these tags: ConfigUUID goes to label, ConfigVersion
                // to kind, ConfigChecksum to iconUrl and ConfigDisplayName to url.
                if ("ConfigUUID".equals(child.getNodeName())) {
                    config.setLabel(child.getTextContent());
                } else if ("ConfigVersion".equals(child.getNodeName()) && !TextUtils.isEmpty(child.getTextContent())) {
                    config.setKind(Integer.parseInt(child.getTextContent()));
                } else if ("ConfigChecksum".equals(child.getNodeName())) {
                    config.setIconUrl(child.getTextContent());
                } else if ("ConfigDisplayName".equals(child.getNodeName())) {
                    config.setUrl(child.getTextContent());
                } else if ("NotificationsEnabledPackages".equals(child.getNodeName())) {
                    // XmlUtils.textContents turns the element's children into the package list,
                    // which replaces the empty default.
                    config.setEnabledPackages(XmlUtils.textContents(child.getChildNodes()));
                } else if ("NotificationsDisabledPackages".equals(child.getNodeName())) {
                    config.setDisabledPackages(XmlUtils.textContents(child.getChildNodes()));
                }
            }
        }
        return config;
    }

    public List<String> getEnabledPackages() {
        return this.enabledPackages;
    }

    public void setDisabledPackages(List<String> disabledPackages) {
        this.disabledPackages = disabledPackages;
    }

    public void setEnabledPackages(List<String> enabledPackages) {
        this.enabledPackages = enabledPackages;
    }

    public List<String> getDisabledPackages() {
        return this.disabledPackages;
    }
}
