/*
 * Plain holder for one configuration update: an integer type, a data string and a UUID, set and
 * read through accessors; ConfigurationUpdateStore saves and loads it by that UUID.
 */
package app.config2;

public class ConfigurationUpdate {
    int configurationType;
    String data;
    String uuid;

    public int getConfigurationType() {
        return this.configurationType;
    }

    public String getData() {
        return this.data;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setConfigurationType(int configurationType) {
        this.configurationType = configurationType;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
