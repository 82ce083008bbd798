// Stand-in for the Samsung Knox SDK's accounts.Account (not served by any registry): one mail or
// Exchange account of the device.
package com.samsung.android.knox.accounts;

public class Account {
    public long id;
    public String emailAddress;
    public HostAuth hostAuthRecv;
    public HostAuth hostAuthSend;
}
