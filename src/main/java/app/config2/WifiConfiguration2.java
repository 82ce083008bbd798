/*
 * Models one Wi-Fi network profile, including optional CA and user certificates that are
 * referenced by UUID. It can come from an XML string or element, from a database row through
 * WifiConfigurationDao, or from a Parcel. XML parsing collects every certificate listed under
 * Certificates and then attaches the ones whose UUIDs match the CA and user references. The Parcel
 * form carries only a subset of the fields, written and read in the same fixed order.
 */
package app.config2;

import app.common.CryptoUtils;
import app.common.XmlUtils;
import app.config.AppEntry;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Parcel written by writeToParcel holds label, kind, url, both certificate UUIDs, EAP type,
 * the two booleans, inner authentication, password, security type, SSID, status, user name, user
 * password and hash. Nothing else survives a parcel round trip.
 */
public class WifiConfiguration2 extends AppEntry implements Parcelable {
    private CertificateInfo2 caCertificate;
    private CertificateInfo2 userCertificate;
    private String caCertificateUuid;
    private String userCertificateUuid;
    /**
     * The certificate database ids and databaseId are never set by XML parsing and stay 0. They
     * are filled only when the object is loaded from a database row.
     */
    private long caCertificateId;
    private long userCertificateId;
    private String eapType;
    private String ssid;
    private String securityType;
    private String password;
    private long databaseId;
    private boolean enterprise;
    private String domainSuffixes;
    private String innerAuthentication;
    private String userName;
    private String userPassword;
    private String userPasswordHash;
    private boolean hiddenSsid;
    /**
     * The value 3 is kept when the XML has no UseRandomizedMacAddress element, or on SDK levels
     * below 33.
     */
    private int macRandomizationSetting = 3;
    private int status;

    /**
     * Parses the string, then looks for the first WifiConfiguration element directly under the
     * root and hands it to parseFromNode. Every throwable is rethrown unchanged through
     * sneakyThrow: the declared IOException, ParserConfigurationException and SAXException are not
     * wrapped. The plain Exception("Invalid XML") from a missing root or a missing
     * WifiConfiguration child also escapes, even though it is not declared.
     */
    public static WifiConfiguration2 parseFromXml(String xmlDocument) throws IOException, ParserConfigurationException, SAXException {
        try {
            Document parsedDocument = XmlUtils.parseDocument(xmlDocument);
            Element rootElement = parsedDocument.getDocumentElement();

            if (rootElement != null) {
                return parseFromNode(findWifiConfigurationNode(rootElement));
            }

            throw new Exception("Invalid XML");
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Works in two passes. The first pass reads fields and gathers certificates in document order.
     * The second pass attaches certificates after all UUID elements are known, so it does not
     * matter whether Certificates comes before or after CertificateAuthorityUUID or
     * CertificateUserUUID. A non-numeric ConfigVersion throws NumberFormatException.
     * Boolean.parseBoolean treats any text other than a case-insensitive "true" as false.
     */
    public static WifiConfiguration2 parseFromNode(Node node) {
        WifiConfiguration2 wifiConfig = new WifiConfiguration2();
        List<CertificateInfo2> certificates = new ArrayList<>();
        NodeList childNodes = node.getChildNodes();
        int nodesCount = childNodes.getLength();

        for (int i = 0; i < nodesCount; i++) {
            Node childNode = childNodes.item(i);

            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = childNode.getNodeName();

                if ("ConfigUUID".equals(nodeName)) {
                    wifiConfig.setLabel(childNode.getTextContent());
                } else if ("ConfigVersion".equals(nodeName) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    wifiConfig.setKind(Integer.parseInt(childNode.getTextContent()));
                } else if ("ConfigDisplayName".equals(nodeName)) {
                    wifiConfig.setUrl(childNode.getTextContent());
                } else if ("ConfigChecksum".equals(nodeName)) {
                    wifiConfig.setIconUrl(childNode.getTextContent());
                } else if ("CertificateAuthorityUUID".equals(nodeName)) {
                    wifiConfig.setCaCertificateUuid(childNode.getTextContent());
                } else if ("CertificateUserUUID".equals(nodeName)) {
                    wifiConfig.setUserCertificateUuid(childNode.getTextContent());
                } else if ("EAPType".equals(nodeName)) {
                    wifiConfig.setEapType(childNode.getTextContent());
                } else if ("Enterprise".equals(nodeName) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    wifiConfig.setEnterprise(Boolean.parseBoolean(childNode.getTextContent()));
                } else if ("HiddenSSID".equals(nodeName) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    wifiConfig.setHiddenSsid(Boolean.parseBoolean(childNode.getTextContent()));
                } else if ("InnerAuthentication".equals(nodeName)) {
                    wifiConfig.setInnerAuthentication(childNode.getTextContent());
                } else if ("Password".equals(nodeName)) {
                    wifiConfig.setPassword(childNode.getTextContent());
                } else if ("SecurityType".equals(nodeName)) {
                    wifiConfig.setSecurityType(childNode.getTextContent());
                } else if ("SSID".equals(nodeName)) {
                    wifiConfig.setSsid(childNode.getTextContent());
                } else if ("UseRandomizedMacAddress".equals(nodeName) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    if (Build.VERSION.SDK_INT >= 33) {
                        // "true" selects 3 and anything else selects 0. Below SDK 33 the element
                        // is read but ignored, so the default of 3 remains.
                        wifiConfig.setMacRandomizationSetting(Boolean.parseBoolean(childNode.getTextContent()) ? 3 : 0);
                    }
                } else if ("UserName".equals(nodeName) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    wifiConfig.setUserName(childNode.getTextContent());
                } else if ("UserPassword".equals(nodeName)) {
                    String userPassword = childNode.getTextContent();

                    // An empty UserPassword is skipped, so neither the password nor its SHA-256
                    // hex hash is set. The hash always matches the password stored in the same
                    // pass.
                    if (!TextUtils.isEmpty(userPassword)) {
                        wifiConfig.setUserPassword(userPassword);
                        wifiConfig.setUserPasswordHash(CryptoUtils.sha256Hex(userPassword));
                    }
                } else if ("DomainSuffixes".equals(nodeName) && !TextUtils.isEmpty(childNode.getTextContent())) {
                    wifiConfig.setDomainSuffixes(childNode.getTextContent());
                } else if ("Certificates".equals(nodeName)) {
                    NodeList certificateProfileNodes = childNode.getChildNodes();
                    int certificateProfileNodesCount = certificateProfileNodes.getLength();

                    if (certificateProfileNodesCount > 0) {
                        for (int j = 0; j < certificateProfileNodesCount; j++) {
                            // Each child of Certificates becomes one CertificateInfo2, built by
                            // fromXmlNodes from that child's own child nodes. Children are not
                            // filtered by node type here.
                            certificates.add(CertificateInfo2.fromXmlNodes(certificateProfileNodes.item(j).getChildNodes()));
                        }
                    }
                }
            }
        }

        for (CertificateInfo2 certificate : certificates) {
            // Because of the else-if, a certificate whose UUID equals both references becomes only
            // the CA certificate. When several certificates share a matching UUID, the last one in
            // document order wins.
            if (certificate.getUuid() != null && certificate.getUuid().equals(wifiConfig.caCertificateUuid)) {
                wifiConfig.setCaCertificate(certificate);
            } else if (certificate.getUuid() != null && certificate.getUuid().equals(wifiConfig.userCertificateUuid)) {
                wifiConfig.setUserCertificate(certificate);
            }
        }

        return wifiConfig;
    }

    /**
     * Searches only the root's direct children and returns the first element named
     * WifiConfiguration. Deeper matches are not found, and none at all leads to Exception("Invalid
     * XML").
     */
    private static Node findWifiConfigurationNode(Element rootElement) throws Exception {
        NodeList result = rootElement.getChildNodes();

        for (int i = 0; i < result.getLength(); i++) {
            Node node = result.item(i);

            if (node.getNodeType() == Node.ELEMENT_NODE && "WifiConfiguration".equals(node.getNodeName())) {
                return node;
            }
        }

        throw new Exception("Invalid XML");
    }

    public CertificateInfo2 getCaCertificate() {
        return caCertificate;
    }

    public long getCaCertificateId() {
        return caCertificateId;
    }

    public String getCaCertificateUuid() {
        return caCertificateUuid;
    }

    public String getDomainSuffixes() {
        return domainSuffixes;
    }

    public String getEapType() {
        return eapType;
    }

    public long getDatabaseId() {
        return databaseId;
    }

    public String getInnerAuthentication() {
        return innerAuthentication;
    }

    public int getMacRandomizationSetting() {
        return macRandomizationSetting;
    }

    public String getPassword() {
        return password;
    }

    public String getSecurityType() {
        return securityType;
    }

    public String getSsid() {
        return ssid;
    }

    public int getStatus() {
        return status;
    }

    public CertificateInfo2 getUserCertificate() {
        return userCertificate;
    }

    public long getUserCertificateId() {
        return userCertificateId;
    }

    public String getUserCertificateUuid() {
        return userCertificateUuid;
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

    public boolean isEnterprise() {
        return enterprise;
    }

    public boolean isHiddenSsid() {
        return hiddenSsid;
    }

    /**
     * Must read values in exactly the order writeToParcel writes them. Any change to one method
     * needs the same change in the other, or every later field shifts. iconUrl, domainSuffixes,
     * the certificate objects and ids, databaseId and macRandomizationSetting are not in the
     * parcel. They keep their initial values; for macRandomizationSetting that is 3.
     */
    public void readFromParcel(Parcel in) {
        setLabel(in.readString());
        setKind(in.readInt());
        setUrl(in.readString());
        caCertificateUuid = in.readString();
        userCertificateUuid = in.readString();
        eapType = in.readString();
        // Booleans travel as ints: writeToParcel writes 1 for true and 0 for false, and any
        // positive value reads back as true.
        enterprise = in.readInt() > 0;
        hiddenSsid = in.readInt() > 0;
        innerAuthentication = in.readString();
        password = in.readString();
        securityType = in.readString();
        ssid = in.readString();
        status = in.readInt();
        userName = in.readString();
        userPassword = in.readString();
        userPasswordHash = in.readString();
    }

    public void setCaCertificate(CertificateInfo2 caCertificate) {
        this.caCertificate = caCertificate;
    }

    public void setCaCertificateId(long caCertificateId) {
        this.caCertificateId = caCertificateId;
    }

    public void setCaCertificateUuid(String caCertificateUuid) {
        this.caCertificateUuid = caCertificateUuid;
    }

    public void setDomainSuffixes(String domainSuffixes) {
        this.domainSuffixes = domainSuffixes;
    }

    public void setEapType(String eapType) {
        this.eapType = eapType;
    }

    public void setEnterprise(boolean enterprise) {
        this.enterprise = enterprise;
    }

    public void setHiddenSsid(boolean hiddenSsid) {
        this.hiddenSsid = hiddenSsid;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public void setInnerAuthentication(String innerAuthentication) {
        this.innerAuthentication = innerAuthentication;
    }

    public void setMacRandomizationSetting(int macRandomizationSetting) {
        this.macRandomizationSetting = macRandomizationSetting;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserCertificate(CertificateInfo2 userCertificate) {
        this.userCertificate = userCertificate;
    }

    public void setUserCertificateId(long userCertificateId) {
        this.userCertificateId = userCertificateId;
    }

    public void setUserCertificateUuid(String userCertificateUuid) {
        this.userCertificateUuid = userCertificateUuid;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the parcel layout that readFromParcel relies on.
        dest.writeString(getLabel());
        dest.writeInt(getKind());
        dest.writeString(getUrl());
        dest.writeString(caCertificateUuid);
        dest.writeString(userCertificateUuid);
        dest.writeString(eapType);
        dest.writeInt(enterprise ? 1 : 0);
        dest.writeInt(hiddenSsid ? 1 : 0);
        dest.writeString(innerAuthentication);
        dest.writeString(password);
        dest.writeString(securityType);
        dest.writeString(ssid);
        dest.writeInt(status);
        dest.writeString(userName);
        dest.writeString(userPassword);
        dest.writeString(userPasswordHash);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so the original throwable object is
        // thrown as is. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)", so the calling method needs no return statement after it.
        throw (T) thrown;
    }

    /**
     * createFromParcel starts from a fresh instance and fills it with readFromParcel. Fields
     * missing from the parcel therefore keep the defaults of a new object.
     */
    public static final Creator<WifiConfiguration2> CREATOR = new Creator<WifiConfiguration2>() {
        @Override
        public WifiConfiguration2 createFromParcel(Parcel in) {
            WifiConfiguration2 result = new WifiConfiguration2();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public WifiConfiguration2[] newArray(int size) {
            return new WifiConfiguration2[size];
        }
    };
}
