/*
 * Holds one package's settings as a stored XML fragment and turns them into a Bundle on demand.
 * fromXml fills the fields from child elements and Base64-decodes the Data element into text.
 * toBundle later wraps that text in an appsettings root, parses it with a DOM parser and hands the
 * root's children to XmlUtils.parseBundle.
 */
package app.config2;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.common.XmlUtils;
import app.config.AppEntry;

public class SettingsProfile extends AppEntry {
    private long timestamp;
    private String packageName;
    private String data;

    /**
     * Only ConfigVersion and Data skip empty text; the other names store "" for an empty element.
     * ConfigChecksum is routed to the inherited setIconUrl.
     */
    public static SettingsProfile fromXml(Node elem) {
        SettingsProfile profile = new SettingsProfile();
        NodeList list = elem.getChildNodes();
        for (int i = 0, len = list.getLength(); i < len; i++) {
            Node item = list.item(i);
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                if ("ConfigUUID".equals(item.getNodeName())) {
                    profile.setLabel(item.getTextContent());
                } else if ("ConfigVersion".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    profile.setKind(Integer.parseInt(item.getTextContent()));
                } else if ("ConfigDisplayName".equals(item.getNodeName())) {
                    profile.setUrl(item.getTextContent());
                } else if ("ConfigChecksum".equals(item.getNodeName())) {
                    profile.setIconUrl(item.getTextContent());
                } else if ("PackageName".equals(item.getNodeName())) {
                    profile.setPackageName(item.getTextContent());
                } else if ("Data".equals(item.getNodeName()) && !TextUtils.isEmpty(item.getTextContent())) {
                    // Base64.DEFAULT tolerates line breaks in the input, but text that is not
                    // valid Base64 makes decode throw IllegalArgumentException out of fromXml. new
                    // String decodes the bytes with the platform default charset, which is UTF-8
                    // on Android.
                    byte[] encryptedData = Base64.decode(item.getTextContent(), Base64.DEFAULT);
                    profile.setData(new String(encryptedData));
                }
            }
        }
        return profile;
    }

    public String getData() { return data; }
    public long getTimestamp() { return timestamp; }
    public String getPackageName() { return packageName; }
    public void setData(String data) { this.data = data; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    /**
     * Malformed XML, or text that still is not well-formed after wrapping, surfaces as a parser
     * exception through the throws clause. A null or empty data value parses to an empty root, so
     * parseBundle receives an empty child list.
     */
    public Bundle toBundle() throws Exception {
        // Wrap the stored settings in an <appsettings> root element before parsing
        String xml = getData() == null ? "" : getData();
        // The opening and closing tags are checked separately. For example, "<x/>" becomes
        // "<appsettings>\n<x/>\n</appsettings>", while text that already ends with the closing tag
        // gets only the opening one.
        if (!xml.startsWith("<appsettings>")) {
            xml = "<appsettings>\n" + xml;
        }
        if (!xml.endsWith("</appsettings>")) {
            xml = xml + "\n</appsettings>";
        }
        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        return XmlUtils.parseBundle(db.parse(new InputSource(new StringReader(xml))).getDocumentElement().getChildNodes());
    }
}
