// Stand-in for the Samsung Knox SDK's ExchangeAccountPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.accounts;

public class ExchangeAccountPolicy {
    public long addNewAccount(ExchangeAccount exchangeAccount) {
        throw new SecurityException("Knox licence not activated");
    }

    public Account[] getAllEASAccounts() {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean deleteAccount(long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public void removePendingAccount(String emailAddress, String userName, String domain, String serverAddress) {
        throw new SecurityException("Knox licence not activated");
    }

    public long setAccountName(String accountName, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public long setSSL(boolean enableSSL, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public long setPastDaysToSync(int pastDaysToSync, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public long setPassword(String password, long accountId) {
        throw new SecurityException("Knox licence not activated");
    }

    public void sendAccountsChangedBroadcast() {
        throw new SecurityException("Knox licence not activated");
    }
}
