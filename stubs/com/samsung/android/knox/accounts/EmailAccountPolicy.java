// Stand-in for the Samsung Knox SDK's EmailAccountPolicy (not served by any registry): keeps the mail
// accounts the app adds and deletes, and reports each as done (result 0) in the broadcast the app listens to.
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class EmailAccountPolicy {
    private final Context context;
    private final List<Account> accounts = new ArrayList<>();
    private long nextId = 1;

    public EmailAccountPolicy(Context context) {
        this.context = context;
    }

    private void sendResult(String action, Account account) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS", account.emailAddress);
        intent.putExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", account.id);
        intent.putExtra("com.samsung.android.knox.intent.extra.RESULT", 0);
        context.sendBroadcast(intent);
    }

    public long addNewAccount(EmailAccount emailAccount) {
        Account account = new Account();
        account.id = nextId++;
        account.emailAddress = emailAccount.emailAddress;
        account.hostAuthRecv = new HostAuth(emailAccount.incomingServerAddress, emailAccount.incomingServerLogin);
        account.hostAuthSend = new HostAuth(emailAccount.outgoingServerAddress, emailAccount.outgoingServerLogin);
        accounts.add(account);
        sendResult("com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_ADD_RESULT", account);
        return account.id;
    }

    public Account[] getAllEmailAccounts() {
        return accounts.toArray(new Account[0]);
    }

    public boolean deleteAccount(long accountId) {
        for (Account account : accounts) {
            if (account.id == accountId) {
                accounts.remove(account);
                sendResult("com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_DELETE_RESULT", account);
                return true;
            }
        }
        return false;
    }

    public long setAccountName(String accountName, long accountId) {
        return accountId;
    }

    public void sendAccountsChangedBroadcast() {
    }
}
