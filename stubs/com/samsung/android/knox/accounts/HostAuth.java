// Stand-in for the Samsung Knox SDK's HostAuth (not served by any registry): the server and login of
// one side of an account.
package com.samsung.android.knox.accounts;

public class HostAuth {
    public String address;
    public String login;
}
