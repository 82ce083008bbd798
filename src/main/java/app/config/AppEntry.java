/*
 * Abstract base that holds an app entry's label, kind, state, version, size, icon and package
 * URLs, enabled flag and update time behind plain getters and setters, none of which validate
 * their input.
 */
package app.config;

public abstract class AppEntry {
    private String label;
    private boolean enabled;
    /**
     * Written by setUpdateTime but never read within this class, which has no getter for it.
     */
    private long updateTime;
    private long size;
    private String version;
    private int kind;
    /**
     * Starts at 1 until setState changes it. The other fields take Java defaults (null, 0, false).
     */
    private int state = 1;
    private String iconUrl;
    private String url;

    public long getSize()
    {
        return size;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public String getUrl()
    {
        return url;
    }

    public String getVersion()
    {
        return version;
    }

    public int getState()
    {
        return state;
    }

    public String getLabel() {
        return label;
    }

    public int getKind()
    {
        return kind;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setIconUrl(String url) {
        this.iconUrl = url;
    }

    public void setUpdateTime(long latestVersion) {
        this.updateTime = latestVersion;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}
