/*
 * Builds a CertificateConfiguration from an XML string. The text is parsed into a DOM, and the
 * first CertificateConfiguration element directly under the root is located. parseConfiguration
 * then copies that element's known children into a new object: ConfigUUID, ConfigVersion and
 * ConfigDisplayName fill the inherited label, kind and url, and a nested Certificate element goes
 * to CertificateInfo2.fromXmlNodes. A null root or a missing element ends in an exception with the
 * message Invalid XML.
 */
package app.config2;

import app.common.XmlUtils;

import android.text.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.config.AppEntry;

public class CertificateConfiguration extends AppEntry {
    private CertificateInfo2 certificate;
    private String certificateUuid;
    /**
     * Parsing never sets timestamp or version2, so both stay 0 unless a caller sets them.
     */
    private long timestamp;
    private int version2;


    public static CertificateConfiguration parse(String xml) throws Exception {
        Element documentElement = XmlUtils.parseDocument(xml).getDocumentElement();
        if (documentElement == null) {
            throw new Exception("Invalid XML");
        } else {
            Node configurationNode = findConfigurationElement(documentElement);
            return parseConfiguration(configurationNode);
        }
    }

    /**
     * Works on any node passed in, not only one found by parse. Unknown elements are ignored, and
     * for a repeated element the last one wins. Example: ConfigVersion with text 7 sets kind to 7,
     * an empty ConfigVersion leaves kind unchanged, and text such as v7 makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static CertificateConfiguration parseConfiguration(Node node) {
        CertificateConfiguration configuration = new CertificateConfiguration();
        NodeList childNodes = node.getChildNodes();
        int length = childNodes.getLength();

        for(int i = 0; i < length; ++i) {
            Node child = childNodes.item(i);
            // Only element children are read. Text and comment children are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                if ("ConfigUUID".equals(child.getNodeName())) {
                    configuration.setLabel(child.getTextContent());
                } else if ("ConfigVersion".equals(child.getNodeName()) && !TextUtils.isEmpty(child.getTextContent())) {
                    configuration.setKind(Integer.parseInt(child.getTextContent()));
                } else if ("ConfigDisplayName".equals(child.getNodeName())) {
                    configuration.setUrl(child.getTextContent());
                } else if ("CertificateUUID".equals(child.getNodeName())) {
                    configuration.setCertificateUuid(child.getTextContent());
                } else if ("Certificate".equals(child.getNodeName())) {
                    // Without a Certificate element, certificate stays null.
                    CertificateInfo2 certificate = CertificateInfo2.fromXmlNodes(child.getChildNodes());
                    configuration.setCertificate(certificate);
                }
            }
        }

        return configuration;
    }

    // Looks only at the direct children of the document element.
    private static Node findConfigurationElement(Element element) throws Exception {
        NodeList childNodes = element.getChildNodes();

        for(int i = 0; i < childNodes.getLength(); ++i) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && "CertificateConfiguration".equals(node.getNodeName())) {
                return node;
            }
        }

        // Also reached when the root element is itself named CertificateConfiguration, because
        // only its children are checked.
        throw new Exception("Invalid XML");
    }

    public CertificateInfo2 getCertificate() {
        return this.certificate;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getCertificateUuid() {
        return this.certificateUuid;
    }

    public int getVersion2() {
        return this.version2;
    }

    public void setCertificate(CertificateInfo2 certificate) {
        this.certificate = certificate;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCertificateUuid(String certificateUuid) {
        this.certificateUuid = certificateUuid;
    }

    public void setVersion2(int version2) {
        this.version2 = version2;
    }
}
