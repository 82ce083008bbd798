/*
 * Manages IMAP and POP3 mail accounts on the device through the Knox EmailAccountPolicy, and keeps
 * a matching record for each one in MailConfigurationStore. configureAccount is the entry point.
 * It checks the Knox API level, the Samsung Email provider package and password compliance. It
 * then replaces any device account with the same address, and either creates the account at once
 * or, when no outgoing password is given, records it as pending and starts notification sync.
 * Device accounts are matched to configurations only by email address, ignoring case.
 * PolicyUtils.allowAccountChanges is called before each add or delete of a device account.
 */
package app.knox;

import app.config.MailPolicy;

import app.config2.MailConfiguration;
import app.config2.MailConfigurationStore;

import app.common.CommonUtils;
import app.common.KnoxHelper;
import app.common.NotificationSync;
import app.common.PolicyUtils;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;

import app.errors.ComplianceException;

import java.util.Locale;

public class EmailAccountManager implements MailPolicy {

    private final Context context;

    /**
     * Obtained once in the constructor; each method fetches its EmailAccountPolicy from it afresh.
     */
    private final EnterpriseDeviceManager enterpriseManager;

    public EmailAccountManager(Context context) {
        this.context = context;
        enterpriseManager = EnterpriseDeviceManager.getInstance(context);
    }

    /**
     * Copies every server field of config onto a Knox EmailAccount and adds it, with the outgoing
     * side always SMTP. Security type 1 sets SSL, 2 sets TLS, and any other value sets neither, so
     * a type left at 0 turns on neither flag. A negative id from addNewAccount is treated as
     * failure and nothing is broadcast; any other id is followed by the accounts-changed
     * broadcast.
     */
    @Override
    public void createAccount(MailConfiguration config) throws Exception {
        PolicyUtils.allowAccountChanges(this.context);
        EmailAccountPolicy emailAccountPolicy = enterpriseManager.getEmailAccountPolicy();
        EmailAccount account = new EmailAccount();
        account.emailAddress = config.getMailAddress();
        account.incomingProtocol = toProtocol(config);
        account.incomingServerAddress = config.getIncomingHostName();
        account.incomingServerLogin = config.getIncomingUsername();
        account.incomingServerPassword = config.getIncomingPassword();
        account.incomingServerPort = config.getIncomingPort();
        int incomingSecurityType = config.getIncomingSecurityType();
        account.incomingServerUseSSL = incomingSecurityType == 1;
        account.incomingServerUseTLS = incomingSecurityType == 2;
        account.outgoingProtocol = "smtp";
        account.outgoingServerAddress = config.getOutgoingHostName();
        account.outgoingServerLogin = config.getOutgoingUsername();
        account.outgoingServerPassword = config.getOutgoingPassword();
        account.outgoingServerPort = config.getOutgoingPort();
        int outgoingSecurityType = config.getOutgoingSecurityType();
        account.outgoingServerUseSSL = outgoingSecurityType == 1;
        account.outgoingServerUseTLS = outgoingSecurityType == 2;
        long accountId = emailAccountPolicy.addNewAccount(account);
        if (accountId >= 0L) {
            emailAccountPolicy.sendAccountsChangedBroadcast();
        } else {
            throw new Exception("Failed to add email account");
        }
    }

    /**
     * Returns the first account whose address equals emailAddress ignoring case, or null when the
     * array is null or nothing matches. emailAddress must be non-null, since equalsIgnoreCase is
     * called on it.
     */
    private Account findAccountByEmail(String emailAddress, Account[] accounts) {
        if (accounts != null) {
            for (Account ixAccount : accounts) {
                if (emailAddress.equalsIgnoreCase(ixAccount.emailAddress)) {
                    return ixAccount;
                }
            }
        }
        return null;
    }

    /**
     * Maps the configured protocol to one of two values. "IMAP" in any case gives "imap". Null, or
     * any value containing "pop" such as "POP3", gives "pop3". Anything else, for example
     * "exchange", falls back to "imap".
     */
    private String toProtocol(MailConfiguration config) {
        if ("imap".equalsIgnoreCase(config.getProtocol())) {
            return config.getProtocol().toLowerCase(Locale.ROOT);
        } else {
            if (config.getProtocol() == null || config.getProtocol().toLowerCase().contains("pop")) {
                return "pop3";
            } else {
                return "imap";
            }
        }
    }

    /**
     * Deletes every email account the policy reports, not only ones made here, and ignores each
     * delete's result. It then empties the whole configuration store. Account changes are only
     * allowed when there is something to delete.
     */
    @Override
    public void removeAccounts() {
        EmailAccountPolicy emailAccountPolicy = enterpriseManager.getEmailAccountPolicy();
        Account[] allEmailAccounts = emailAccountPolicy.getAllEmailAccounts();
        if (allEmailAccounts != null && allEmailAccounts.length > 0) {
            PolicyUtils.allowAccountChanges(this.context);
            for (Account account : allEmailAccounts) {
                emailAccountPolicy.deleteAccount(account.id);
            }
        }

        var configStore = new MailConfigurationStore(context);
        configStore.deleteAll();
    }

    /**
     * Looks up the stored configuration by UUID and does nothing if there is none. Otherwise it
     * deletes the device account with the same address, if any, and then the stored record. A
     * failed delete throws before the record is removed, so the record stays in the store.
     */
    @Override
    public void setDefaultAccount(String appUuid) throws Exception {
        var mailConfigurationStore = new MailConfigurationStore(context);
        var mailConfiguration = mailConfigurationStore.getByUuid(appUuid);
        if (mailConfiguration == null) {
            return;
        }
        EmailAccountPolicy emailAccountPolicy = enterpriseManager.getEmailAccountPolicy();
        Account accountToRemove = findAccountByEmail(mailConfiguration.getMailAddress(), emailAccountPolicy.getAllEmailAccounts());
        if (accountToRemove != null) {
            PolicyUtils.allowAccountChanges(this.context);
            if (emailAccountPolicy.deleteAccount(accountToRemove.id)) {
            } else {
                throw new Exception("Failed to remove account");
            }
        }
        mailConfigurationStore.deleteByUuid(appUuid);
    }

    @Override
    public void configureAccount(MailConfiguration mailConfiguration) throws Exception {
        if (!KnoxHelper.isApiAtLeast(11)) {
            throw new Exception("This device does not support Mail configurations");
        }
        if (CommonUtils.isPackageInstalled(this.context, "com.samsung.android.email.provider")) {
            if (!PolicyUtils.isPasswordCompliant(this.context)) {
                throw new ComplianceException();
            }
            var configStore = new MailConfigurationStore(context);
            // The incoming configuration's label is the key used to find its stored predecessor.
            var existingConfig = configStore.getByUuid(mailConfiguration.getLabel());
            EmailAccountPolicy emailAccountPolicy = enterpriseManager.getEmailAccountPolicy();
            Account existingAccount = findAccountByEmail(mailConfiguration.getMailAddress(), emailAccountPolicy.getAllEmailAccounts());
            // Kind is compared only when both a device account and a stored record exist. A new
            // kind equal to or lower than the stored one leaves everything untouched: stored kind
            // 2 with new kind 2 returns here, while new kind 3 goes on to replace the account. If
            // either one is missing, the configuration is always applied.
            if (existingAccount != null && existingConfig != null) {
                if (mailConfiguration.getKind() <= existingConfig.getKind()) {
                    return;
                }
            }
            // Any device account with the same address is deleted first, so the account is rebuilt
            // from the new settings.
            if (existingAccount != null) {
                PolicyUtils.allowAccountChanges(this.context);
                if (!emailAccountPolicy.deleteAccount(existingAccount.id)) {
                    throw new Exception("Failed to add account");
                }
            }
            // An unset outgoing security type is inferred from the port and written back into the
            // configuration, so the stored record keeps it too. Port 465 becomes 1, which
            // createAccount turns into SSL; 587 becomes 2, which becomes TLS; other ports stay 0.
            if (mailConfiguration.getOutgoingSecurityType() == 0) {
                if (mailConfiguration.getOutgoingPort() == 465) {
                    mailConfiguration.setOutgoingSecurityType(1);
                } else if (mailConfiguration.getOutgoingPort() == 587) {
                    mailConfiguration.setOutgoingSecurityType(2);
                }
            }
            // Only a configuration with an outgoing password gets a device account here, marked
            // with status 0. Without one, status 1 is recorded and notification sync is started
            // instead.
            if (mailConfiguration.getOutgoingPassword() != null) {
                createAccount(mailConfiguration);
                mailConfiguration.setStatus(0);
            } else {
                //Setup later by user if no password being set
                mailConfiguration.setStatus(1);
                NotificationSync notificationSync = NotificationSync.getInstance(this.context);
                notificationSync.setRunning(true);
            }
            // Runs after either branch above: an existing record is updated, otherwise a new one
            // is saved.
            if (existingConfig != null) {
                configStore.update(mailConfiguration);
            } else {
                configStore.save(mailConfiguration);
            }
            return;
        }
        // Reached only when the Samsung Email provider package is not installed.
        throw new Exception("'" + "Samsung Email" + "' is not installed.");
    }
}
