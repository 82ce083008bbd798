/*
 * Holds one certificate's settings and state. fromXmlNodes fills it from XML,
 * InstalledCertificateStore fills it from an InstalledCertificates row, and toProfile turns it
 * into a CertificateProfile. Parsing covers the identity, validity, subject, key, URL, retry and
 * payload fields. It does not set rowId, status, keystore, usage or enabled, which keep their
 * defaults until a store or caller sets them. Subject alternative names live in one map that is
 * created with the object and filled in place, never replaced.
 */
package app.config2;

import app.config.CertificateProfile;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.common.CommonUtils;
import app.common.TimeUtils;

public class CertificateInfo2 {
    private int cepRetries;
    private int cepRetryDelay;
    private String encodedFile;
    private boolean enabled;
    /**
     * Row id in the InstalledCertificates table. A value of 0 means no known row, and
     * InstalledCertificateStore.remove checks for it.
     */
    private long rowId;
    private int keySize;
    private String keyType;
    private int keyUsage;
    /**
     * Together with uuid, this is the key InstalledCertificateStore uses to find, save and delete
     * rows.
     */
    private int keystore;
    private String identifier;
    private String name;
    private String password;
    private int status;
    private String subject;
    /**
     * Final, with no setter. Callers add entries through the map that getSubjectAltNames returns.
     */
    private final Map<String, String> subjectAltNames = new HashMap<>();
    private String thumbprint;
    private String type;
    private String url;
    private int usage;
    private String uuid;
    /**
     * Holds the value returned by TimeUtils.parseToMillis, or 0 when the XML gave no usable text.
     */
    private long validFrom;
    private long validTo;
    private String issuer;


    /**
     * Reads the child elements of a Certificate element in one pass. Unknown names are ignored,
     * and a repeated element overwrites the earlier value. Alternative names are kept in locals
     * until the loop ends, because the type and value arrive as separate elements and only form an
     * entry together.
     */
    public static CertificateInfo2 fromXmlNodes(NodeList nodes) {
        CertificateInfo2 certificate = new CertificateInfo2();
        // An empty string stands for an element that was not seen; TextUtils.isEmpty treats it the
        // same as an element with no text.
        String altNameType = "";
        String altNameValue = "";
        String ntPrincipalName = "";

        for(int i = 0; i < nodes.getLength(); ++i) {
            Node node = nodes.item(i);
            // Only element nodes are read, which skips text and comment nodes such as whitespace
            // between elements.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = node.getNodeName();
                switch (nodeName) {
                    case "UUID":
                        certificate.setUuid(node.getTextContent());
                        break;
                    case "Identifier":
                        certificate.setIdentifier(node.getTextContent());
                        break;
                    case "Thumbprint":
                        certificate.setThumbprint(node.getTextContent());
                        break;
                    case "ValidFrom":
                        String validFromText = node.getTextContent();
                        // An empty ValidFrom leaves validFrom at 0 instead of passing an empty
                        // string to the parser.
                        if (!TextUtils.isEmpty(validFromText)) {
                            certificate.setValidFrom(TimeUtils.parseToMillis(validFromText.toString()));
                        }
                        break;
                    case "ValidTo":
                        String validToText = node.getTextContent();
                        if (!TextUtils.isEmpty(validToText)) {
                            certificate.setValidTo(TimeUtils.parseToMillis(validToText.toString()));
                        }
                        break;
                    case "Subject":
                        certificate.setSubject(node.getTextContent());
                        break;
                    case "SubjectAltNameType":
                        altNameType = node.getTextContent();
                        break;
                    case "SubjectAltNameValue":
                        altNameValue = node.getTextContent();
                        break;
                    case "NtPrincipalName":
                        ntPrincipalName = node.getTextContent();
                        break;
                    case "KeySize":
                        // 1024 is the fallback given to parseIntOrDefault. It only applies when a
                        // KeySize element exists, so a certificate without one keeps keySize 0.
                        certificate.setKeySize(CommonUtils.parseIntOrDefault(node.getTextContent(), 1024));
                        break;
                    case "KeyType":
                        certificate.setKeyType(node.getTextContent());
                        break;
                    case "KeyUsage":
                        certificate.setKeyUsage(CommonUtils.parseIntOrDefault(node.getTextContent(), 0));
                        break;
                    case "Name":
                        certificate.setName(node.getTextContent());
                        break;
                    case "Issuer":
                        certificate.setIssuer(node.getTextContent());
                        break;
                    case "Type":
                        certificate.setType(node.getTextContent());
                        break;
                    case "URL":
                        certificate.setUrl(node.getTextContent());
                        break;
                    case "Retries":
                        // The same pattern holds here: 3 retries and a delay of 10 are fallbacks
                        // for elements that are present, and the fields stay 0 when the elements
                        // are absent.
                        certificate.setCepRetries(CommonUtils.parseIntOrDefault(node.getTextContent(), 3));
                        break;
                    case "RetryDelay":
                        certificate.setCepRetryDelay(CommonUtils.parseIntOrDefault(node.getTextContent(), 10));
                        break;
                    case "Data":
                        certificate.setEncodedFile(node.getTextContent());
                        break;
                    case "Password":
                        certificate.setPassword(node.getTextContent());
                }
            }

        }

        // Only one type and value pair is kept. With two SubjectAltNameType elements the last one
        // wins, and a type without a value, or a value without a type, adds nothing. Example: type
        // DNS and value printer01 give the entry DNS=printer01.
        if (!TextUtils.isEmpty(altNameType) && !TextUtils.isEmpty(altNameValue)) {
            certificate.getSubjectAltNames().put(altNameType, altNameValue);
        }

        // A principal name is stored under the fixed key ntPrincipalName, alongside any type and
        // value entry.
        if (!TextUtils.isEmpty(ntPrincipalName)) {
            certificate.getSubjectAltNames().put("ntPrincipalName", ntPrincipalName);
        }

        return certificate;
    }

    /**
     * Copies this certificate's settings into a new CertificateProfile.
     */
    public CertificateProfile toProfile(String mbtId, String command) {
        CertificateProfile profile = new CertificateProfile(mbtId, command);

        profile.setUuid(this.getUuid());
        profile.setIdentifier(this.getIdentifier());
        profile.setProfileName(this.getName());

        profile.setKeySize(this.getKeySize());
        profile.setKeyType(this.getKeyType());
        profile.setKeyUsage(this.getKeyUsage());

        profile.setUrl(this.getUrl());
        profile.setPassword(this.getPassword());
        profile.setRetries(this.getCepRetries());
        profile.setRetryDelay(this.getCepRetryDelay());

        profile.setSubject(this.getSubject());
        profile.setSubjectAltNames(this.getSubjectAltNames());

        profile.setThumbprint(this.getThumbprint());

        return profile;
    }

    public String getEncodedFile() {
        return this.encodedFile;
    }

    public long getRowId() {
        return this.rowId;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getIssuer() {
        return this.issuer;
    }

    public int getKeySize() {
        return this.keySize;
    }

    public String getKeyType() {
        return this.keyType;
    }

    public int getKeyUsage() {
        return this.keyUsage;
    }

    public int getKeystore() {
        return this.keystore;
    }

    public String getName() {
        return this.name;
    }

    public String getPassword() {
        return this.password;
    }

    public int getCepRetries() {
        return this.cepRetries;
    }

    public int getCepRetryDelay() {
        return this.cepRetryDelay;
    }

    public int getStatus() {
        return this.status;
    }

    public String getSubject() {
        return this.subject;
    }

    /**
     * Returns the live map rather than a copy, so changes to it show in this object.
     */
    public Map<String, String> getSubjectAltNames() {
        return this.subjectAltNames;
    }

    public String getThumbprint() {
        return this.thumbprint;
    }

    public String getType() {
        return this.type;
    }

    public String getUrl() {
        return this.url;
    }

    public int getUsage() {
        return this.usage;
    }

    public String getUuid() {
        return this.uuid;
    }

    public long getValidFrom() {
        return this.validFrom;
    }

    public long getValidTo() {
        return this.validTo;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEncodedFile(String encodedFile) {
        this.encodedFile = encodedFile;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setKeyUsage(int keyUsage) {
        this.keyUsage = keyUsage;
    }

    public void setKeystore(int keystore) {
        this.keystore = keystore;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setCepRetries(int cepRetries) {
        this.cepRetries = cepRetries;
    }

    public void setCepRetryDelay(int cepRetryDelay) {
        this.cepRetryDelay = cepRetryDelay;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setThumbprint(String thumbprint) {
        this.thumbprint = thumbprint;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setValidFrom(long validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(long validTo) {
        this.validTo = validTo;
    }
}
