/*
 * Holds three URL lists for web filtering: permitted, blacklisted and whitelisted. They are built
 * from an XML element alongside the shared UUID, version, display name and checksum fields. Each
 * list element's children are turned into strings by XmlUtils.textContents, and the result
 * replaces the whole list. WebFilterDao persists only the UUID, checksum and a change time, so the
 * lists live only in memory.
 */
package app.config2;

import app.common.XmlUtils;
import app.config.AppEntry;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebFilterConfiguration extends AppEntry {
    /**
     * All three lists start empty, so their getters return an empty list rather than null for a
     * configuration whose XML lacks that element.
     */
    private List<String> blacklistedUrls = new ArrayList<>();
    private List<String> permittedUrls = new ArrayList<>();
    private List<String> whitelistedUrls = new ArrayList<>();

    public static WebFilterConfiguration parseFromNode(Node node) {
        WebFilterConfiguration webConfig = new WebFilterConfiguration();

        NodeList childNodes = node.getChildNodes();
        int nodesCount = childNodes.getLength();

        for (int i = 0; i < nodesCount; i++) {
            Node childNode = childNodes.item(i);

            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                if ("ConfigUUID".equals(childNode.getNodeName())) {
                    // Unlike ConfigVersion, ConfigUUID, ConfigDisplayName and ConfigChecksum are
                    // stored even when their text is empty.
                    webConfig.setLabel(childNode.getTextContent());
                } else if ("ConfigVersion".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    webConfig.setKind(Integer.parseInt(childNode.getTextContent()));
                } else if ("ConfigDisplayName".equals(childNode.getNodeName())) {
                    webConfig.setUrl(childNode.getTextContent());
                } else if ("ConfigChecksum".equals(childNode.getNodeName())) {
                    webConfig.setIconUrl(childNode.getTextContent());
                } else if ("PermittedUrls".equals(childNode.getNodeName())) {
                    // The list object is replaced, not appended to. If PermittedUrls appears
                    // twice, only the last occurrence's entries remain.
                    webConfig.setPermittedUrls(XmlUtils.textContents(childNode.getChildNodes()));
                } else if ("BlacklistedUrls".equals(childNode.getNodeName())) {
                    webConfig.setBlacklistedUrls(XmlUtils.textContents(childNode.getChildNodes()));
                } else if ("WhitelistedUrls".equals(childNode.getNodeName())) {
                    webConfig.setWhitelistedUrls(XmlUtils.textContents(childNode.getChildNodes()));
                }
            }
        }

        return webConfig;
    }

    public List<String> getPermittedUrls() {
        return permittedUrls;
    }

    public List<String> getWhitelistedUrls() {
        return whitelistedUrls;
    }

    public void setBlacklistedUrls(List<String> blacklistedUrls) {
        this.blacklistedUrls = blacklistedUrls;
    }

    public void setPermittedUrls(List<String> permittedUrls) {
        this.permittedUrls = permittedUrls;
    }

    public void setWhitelistedUrls(List<String> whitelistedUrls) {
        this.whitelistedUrls = whitelistedUrls;
    }

    public List<String> getBlacklistedUrls() {
        return blacklistedUrls;
    }
}
