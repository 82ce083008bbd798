/*
 * Plain holder for one certificate installation record, with four strings: a UUID key, an
 * identifier, a password and the data payload. CertificateInstallationStore writes and reads these
 * against its CertificateInstallations table.
 */
package app.config2;

public class CertificateInstallation {
    private String data;
    private String identifier;
    private String password;
    private String uuid;


    public String getData() {
        return this.data;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
