// Stand-in for the Samsung Knox SDK's ApnSettings (not served by any registry): one access point.
package com.samsung.android.knox.net.apn;

public class ApnSettings {
    public long id;
    public String name;
    public String apn;
    public String mcc;
    public String mnc;
    public String user;
    public String password;
    public String server;
    public String proxy;
    public int port;
    public String mmsc;
    public String mmsProxy;
    public String mmsPort;
    public String type;
    public int authType;
}
