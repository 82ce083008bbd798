// Stand-in for the Samsung Knox SDK's EmailAccount (not served by any registry): the settings of a new
// POP3 or IMAP account.
package com.samsung.android.knox.accounts;

public class EmailAccount {
    public String emailAddress;
    public String incomingProtocol;
    public String incomingServerAddress;
    public String incomingServerLogin;
    public String incomingServerPassword;
    public int incomingServerPort;
    public boolean incomingServerUseSSL;
    public boolean incomingServerUseTLS;
    public String outgoingProtocol;
    public String outgoingServerAddress;
    public String outgoingServerLogin;
    public String outgoingServerPassword;
    public int outgoingServerPort;
    public boolean outgoingServerUseSSL;
    public boolean outgoingServerUseTLS;
}
