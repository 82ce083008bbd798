// Stand-in for the Samsung Knox SDK's ExchangeAccountPolicy (not served by any registry): keeps the
// Exchange accounts the app adds and deletes (login "domain\\user", as the app looks it up) and reports
// each added one as done (result 0) in the broadcast the app listens to.
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ExchangeAccountPolicy {
    private final Context context;
    private final List<Account> accounts = new ArrayList<>();
    private long nextId = 1;

    public ExchangeAccountPolicy(Context context) {
        this.context = context;
    }

    public long addNewAccount(ExchangeAccount exchangeAccount) {
        String login = TextUtils.isEmpty(exchangeAccount.domain)
                ? exchangeAccount.userName : exchangeAccount.domain + "\\" + exchangeAccount.userName;
        Account account = new Account();
        account.id = nextId++;
        account.emailAddress = exchangeAccount.emailAddress;
        account.hostAuthRecv = new HostAuth(exchangeAccount.serverAddress, login);
        account.hostAuthSend = new HostAuth(exchangeAccount.serverAddress, login);
        accounts.add(account);
        Intent intent = new Intent("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS", account.emailAddress);
        intent.putExtra("com.samsung.android.knox.intent.extra.SERVER_ADDRESS", exchangeAccount.serverAddress);
        intent.putExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", account.id);
        intent.putExtra("com.samsung.android.knox.intent.extra.RESULT", 0);
        context.sendBroadcast(intent);
        return account.id;
    }

    public Account[] getAllEASAccounts() {
        return accounts.toArray(new Account[0]);
    }

    public boolean deleteAccount(long accountId) {
        return accounts.removeIf(account -> account.id == accountId);
    }

    public void removePendingAccount(String emailAddress, String userName, String domain, String serverAddress) {
    }

    public long setAccountName(String accountName, long accountId) {
        return accountId;
    }

    public long setSSL(boolean enableSSL, long accountId) {
        return accountId;
    }

    public long setPastDaysToSync(int pastDaysToSync, long accountId) {
        return accountId;
    }

    public long setPassword(String password, long accountId) {
        return accountId;
    }

    public void sendAccountsChangedBroadcast() {
    }
}
