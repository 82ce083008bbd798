/*
 * Builds a package entry from an XML element by scanning only its direct element children; text
 * and comment children and unknown element names are skipped. ConfigUUID text goes into the
 * inherited label, a non-empty ConfigVersion is parsed as an int into the inherited kind, and
 * PackageName fills the one field this class adds. An element that is absent leaves its field at
 * null or 0. Non-numeric ConfigVersion text makes Integer.parseInt throw NumberFormatException.
 */
package app.config2;

import app.config.AppEntry;

import android.text.TextUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppPackageConfig extends AppEntry {
    private String packageName;

    public static AppPackageConfig parseFromNode(Node node) {
        AppPackageConfig appConfig = new AppPackageConfig();
        NodeList childNodes = node.getChildNodes();
        int nodesCount = childNodes.getLength();

        for (int i = 0; i < nodesCount; i++) {
            Node childNode = childNodes.item(i);

            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                if ("ConfigUUID".equals(childNode.getNodeName())) {
                    appConfig.setLabel(childNode.getTextContent());
                } else if ("ConfigVersion".equals(childNode.getNodeName()) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    appConfig.setKind(Integer.parseInt(childNode.getTextContent()));
                } else if ("PackageName".equals(childNode.getNodeName())) {
                    appConfig.setPackageName(childNode.getTextContent());
                }
            }
        }

        return appConfig;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
