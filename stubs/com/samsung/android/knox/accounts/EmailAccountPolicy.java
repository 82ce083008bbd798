// Stand-in for the Samsung Knox SDK's EmailAccountPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.accounts;

public class EmailAccountPolicy {
    public long addNewAccount(EmailAccount emailAccount) {
        throw new SecurityException("Knox licence not activated");
    }

    public Account[] getAllEmailAccounts() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean deleteAccount(long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public long setAccountName(String accountName, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public void sendAccountsChangedBroadcast() {
        throw new SecurityException("Knox licence not activated");
    }
}
