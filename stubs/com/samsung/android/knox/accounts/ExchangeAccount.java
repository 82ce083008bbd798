// Stand-in for the Samsung Knox SDK's ExchangeAccount (not served by any registry): the settings of a
// new Exchange ActiveSync account.
package com.samsung.android.knox.accounts;

public class ExchangeAccount {
    public String emailAddress;
    public String userName;
    public String domain;
    public String serverAddress;
    public String password;
    public String displayName;
    public int syncLookback;
    public boolean useSSL;
    public boolean isDefault;
    public boolean emailNotificationVibrateAlways;
    public boolean acceptAllCertificates;
    public int syncInterval;
    public String protocolVersion;
    public int peakStartTime;
    public int peakEndTime;
    public int peakDays;
    public int offPeak;
    public int roamingSchedule;
    public int retrivalSize;
    public int periodCalendar;
    public boolean isNotify;
    public int syncContacts;
    public int syncCalendar;

    public ExchangeAccount(String emailAddress, String userName, String domain, String serverAddress, String password) {
        this.emailAddress = emailAddress;
        this.userName = userName;
        this.domain = domain;
        this.serverAddress = serverAddress;
        this.password = password;
    }
}
