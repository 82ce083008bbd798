/*
 * Reads a web clip entry from the direct element children of an XML node, storing its identifier,
 * version and display name through the inherited AppEntry setters and its name, icon, URL and
 * optional flag in fields of its own. Timestamp, order and subtitle stay at zero or null until
 * their setters are called.
 */
package app.config2;

import app.config.AppEntry;

import android.text.TextUtils;

import org.w3c.dom.Node;

public class WebClipConfig extends AppEntry {

    private String icon;
    private String name;
    private boolean optional;
    private int order;
    private String subtitle;
    private long timestamp;
    /**
     * Holds the URL element's text, kept apart from the inherited url that the ConfigDisplayName
     * element fills.
     */
    private String url2;

    /**
     * Unknown tags and non-element nodes are ignored, and a repeated tag keeps its last value.
     * ConfigVersion uses Integer.parseInt, so non-numeric text throws NumberFormatException out of
     * this method.
     */
    public static WebClipConfig fromXml(Node node) {
        WebClipConfig config = new WebClipConfig();

        for(int i = 0, l = node.getChildNodes().getLength(); i < l; i++) {
            Node childNode = node.getChildNodes().item(i);

            if(childNode.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            } else if("ConfigUUID".equals(childNode.getNodeName())) {
                config.setLabel(childNode.getTextContent());
            } else if("ConfigVersion".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                config.setKind(Integer.parseInt(childNode.getTextContent()));
            } else if("ConfigDisplayName".equals(childNode.getNodeName())) {
                config.setUrl(childNode.getTextContent());
            } else if("Name".equals(childNode.getNodeName())) {
                config.setName(childNode.getTextContent());
            } else if("Icon".equals(childNode.getNodeName())) {
                config.setIcon(childNode.getTextContent());
            } else if("URL".equals(childNode.getNodeName())) {
                config.setUrl2(childNode.getTextContent());
            } else if("Optional".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                // Only true in any letter case sets the flag; other non-empty text, such as yes,
                // stores false, and empty text leaves false.
                config.setOptional(Boolean.parseBoolean(childNode.getTextContent()));
            }
        }

        return config;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url) {
        this.url2 = url;
    }
}
