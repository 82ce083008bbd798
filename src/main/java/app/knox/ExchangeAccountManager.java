/*
 * Provisions Exchange ActiveSync accounts on the device in two ways: by adding them through the
 * Knox ExchangeAccountPolicy, or by writing account bundles into the app restrictions of the
 * Samsung Email provider. addExchangeConfig checks the OS version, password compliance and the
 * provider's version code. applyConfig then compares the new configuration with the device
 * accounts and with the ExchangeAccountStore record keyed by its label. It deletes or edits what
 * it finds and records a status code in the store. OAuth configurations go through the provider
 * restrictions or a queued SamsungExchangeWorker, while password configurations are added directly
 * by updateExchangeConfig. clearExchangeConfigs and setAccount undo these: device accounts,
 * pending accounts, restriction entries and store rows.
 */
package app.knox;

import app.common.CommonUtils;
import app.common.CryptoUtils;
import app.common.KnoxHelper;
import app.common.NotificationSync;
import app.common.PolicyUtils;
import app.config.AccountBlacklistHelper;
import app.config.ExchangeConfigurator;
import app.config2.ExchangeAccount2;
import app.config2.ExchangeAccountStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.welnera.mdm.work.SamsungExchangeWorker;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccount;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.accounts.HostAuth;

import app.errors.ComplianceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExchangeAccountManager implements ExchangeConfigurator {

    /**
     * The email address.
     */
    private static final String EAS_EMAIL_ADDRESS = "eas_email_address";

    /**
     * The account name to be set in Mail app.
     */
    private static final String EAS_ACCOUNT_NAME = "eas_account_name";

    /**
     * The log-in username.
     */
    private static final String EAS_USER_NAME = "eas_user_name";

    /**
     * The password.
     */
    private static final String EAS_PASSWORD = "eas_password";

    /**
     * The server name.
     */
    private static final String EAS_SERVER_NAME = "eas_server_name";

    /**
     * The domain name.
     */
    private static final String EAS_DOMAIN = "eas_domain";

    /**
     * The email sync period.
     */
    private static final String EAS_PERIOD_EMAIL = "eas_period_email";

    /**
     * Whether to use SSL.
     */
    private static final String EAS_USE_SSL = "eas_use_ssl";

    /**
     * The OAuth type.
     */
    private static final String EAS_OAUTH_TYPE = "eas_oauth_type";

    /**
     * Whether the account is set as default.
     */
    private static final String EAS_IS_DEFAULT = "eas_is_default";

    /**
     * Whether to trust all server SSL certificates.
     */
    private static final String EAS_TRUST_ALL = "eas_trust_all";

    /**
     * The sync schedule during peak time.
     */
    private static final String EAS_PEAK = "eas_peak";

    /**
     * The sync schedule during off-peak time.
     */
    private static final String EAS_OFF_PEAK = "eas_off_peak";

    /**
     * The start time of peak time, expressed in minute counted from 00:00. 480 means 08:00.
     */
    private static final String EAS_PEAK_START_TIME = "eas_peak_start_time";

    /**
     * The end time of peak time, expressed in minute counted from 00:00.
     */
    private static final String EAS_PEAK_END_TIME = "eas_peak_end_time";

    /**
     * The weekdays configured to be counted as peak time, expressed by the sum of day flags.
     */
    private static final String EAS_PEAK_DAYS = "eas_peak_days";

    /**
     * Whether to sync email while roaming.
     */
    private static final String EAS_ROAMING_SCHEDULE = "eas_roaming_schedule";

    /**
     * The retrieval size for EAS 2007.
     */
    private static final String EAS_2007_RETRIEVAL_SIZE = "eas2007_retrieval_size";

    /**
     * The retrieval size for EAS 2003.
     */
    private static final String EAS_2003_RETRIEVAL_SIZE = "eas2003_retrieval_size";

    /**
     * The calendar sync period.
     */
    private static final String EAS_PERIOD_CALENDAR = "eas_period_calendar";

    /**
     * Whether to sync the Contacts component.
     */
    private static final String EAS_SYNC_CONTACTS = "eas_sync_contacts";

    /**
     * Whether to sync the Calendar component.
     */
    private static final String EAS_SYNC_CALENDAR = "eas_sync_calendar";

    /**
     * Whether to allow the user to change the server settings of the Exchange account.
     */
    private static final String EAS_ALLOW_ACCOUNT_SERVER_SETTINGS_CHANGE = "eas_allow_account_server_settings_change";

    /**
     * Whether to allow the user to change the settings of the Exchange account.
     */
    private static final String EAS_ALLOW_ACCOUNT_SETTINGS_CHANGE = "eas_allow_account_settings_change";

    /**
     * Whether to allow the user to download attachments.
     */
    private static final String EAS_ALLOW_INCOMING_ATTACHMENTS = "eas_allow_incoming_attachments";

    /**
     * Whether to allow email notifications.
     */
    private static final String EAS_ALLOW_EMAIL_NOTIFICATIONS = "eas_allow_email_notifications";

    /**
     * This is a key shared by all EAS account configurations.
     */
    private static final String EXCHANGE_CONFIG_LEGACY_EMAIL_LIST = "legacy_email_configuration_list";

    /**
     * This is a key shared by all EAS account configurations.
     */
    private static final String EXCHANGE_CONFIG_EAS_EMAIL_LIST = "eas_email_configuration_list";

    /**
     * This is a key shared by all EAS account configurations.
     */
    private static final String EXCHANGE_CONFIG_LDAP_CONFIGURATION_LIST = "ldap_configuration_list";

    /**
     * This is a key shared by all EAS account configurations.
     */
    private static final String EXCHANGE_CONFIG_BLOCK_ACCOUNTS_ADDITION_LIST = "block_accounts_addition_list";

    /**
     * This is a key shared by all EAS account configurations.
     */
    private static final String EXCHANGE_CONFIG_ALLOW_ADD_ACCOUNT = "allow_add_account";

    /**
     * This is a key shared by all EAS account configurations.
     */
    private static final String EAS_BOUNCY_CASTLE_MODE = "bouncy_castle_mode";
    private final Context context;
    /**
     * Fetched once in the constructor; applyConfig and setAccount obtain their own instance from
     * the context instead.
     */
    private final EnterpriseDeviceManager enterpriseManager;

    public ExchangeAccountManager(Context context) {
        this.context = context;
        this.enterpriseManager = EnterpriseDeviceManager.getInstance(context);
    }

    /**
     * Build the Bundle that will be set as the Samsung Email application configuration.
     *
     * @param configurations Configuration of each EAS account.
     * @return Configuration Bundle to be set as Samsung Email application configuration.
     */
    public static Bundle buildConfigBundle(Bundle[] configurations) {
        // Starts from an empty Bundle, so the result holds only these six keys: the given EAS
        // list, three emptied lists, adding accounts allowed and Bouncy Castle mode off. Callers
        // must pass the whole EAS list they want, because nothing else is carried over.
        Bundle bundle = new Bundle();

        bundle.putParcelableArray(EXCHANGE_CONFIG_EAS_EMAIL_LIST, configurations);

        //Clear all other configurations
        bundle.putParcelableArray(EXCHANGE_CONFIG_LEGACY_EMAIL_LIST, new Bundle[0]);
        bundle.putParcelableArray(EXCHANGE_CONFIG_LDAP_CONFIGURATION_LIST, new Bundle[0]);
        bundle.putParcelableArray(EXCHANGE_CONFIG_BLOCK_ACCOUNTS_ADDITION_LIST, new Bundle[0]);
        bundle.putBoolean(EXCHANGE_CONFIG_ALLOW_ADD_ACCOUNT, true);
        bundle.putBoolean(EAS_BOUNCY_CASTLE_MODE, false);

        return bundle;
    }

    /**
     * Turns a day count into a sync-period code. 0 gives 5 and 1 gives 1. Otherwise whole weeks
     * decide: 3 days (week 0) give 2, 7 to 13 days give 3, 14 to 27 days give 4, and 28 or more
     * give 5.
     */
    private static int toSyncPeriod(int daysToSync) {
        if (daysToSync == 0) {
            return 5;
        } else if (daysToSync == 1) {
            return 1;
        }

        int week = daysToSync / 7;
        if (week == 0) {
            return 2;
        } else if (week == 1) {
            return 3;
        }
        if (week < 4) {
            return 4;
        }
        return 5;
    }

    /**
     * Find out which account configuration has the given email address.
     *
     * @param list         The list of configurations.
     * @param emailAddress Email address to be found.
     * @return index of the found configuration in the list. -1 if not found.
     */
    public static int indexOfEmailAddress(List<Bundle> list, String emailAddress) {
        // Uses equals, so unlike findAccountId the match is case-sensitive, and emailAddress must
        // be non-null. A bundle without the address key yields null and never matches.
        for (int i = 0; i < list.size(); i++) {
            Bundle bundle = list.get(i);
            String oldEmailAddress = bundle.getString(EAS_EMAIL_ADDRESS);
            if (emailAddress.equals(oldEmailAddress)) {
                return i;
            }
        }
        return -1;
    }

    public static Bundle[] getConfigBundles(Bundle configBundle) {
        // configBundle must be non-null. A missing list gives an empty array. Each element is cast
        // to Bundle, so a non-Bundle entry throws ClassCastException.
        Parcelable[] bundles = configBundle.getParcelableArray(EXCHANGE_CONFIG_EAS_EMAIL_LIST);
        if (bundles != null) {
            Bundle[] bundleArray = new Bundle[bundles.length];
            for (int i = 0; i < bundles.length; i++) {
                bundleArray[i] = (Bundle) bundles[i];
            }
            return bundleArray;
        } else {
            return new Bundle[]{};
        }
    }

    private long findAccountId(ExchangeAccount2 config, Account[] accounts) {
        String login;
        if (!TextUtils.isEmpty(config.getDomainName())) {
            login = config.getDomainName() + "\\" + config.getUserName();
        } else {
            login = config.getUserName();
        }

        long accountID = -1;
        if (accounts != null) {
            for (Account account : accounts) {
                // The send host auth is preferred; the receive one is tried only when send lacks
                // an address or login.
                HostAuth hostAuth = account.hostAuthSend;
                if (hostAuth == null || hostAuth.address == null || hostAuth.login == null) {
                    hostAuth = account.hostAuthRecv;
                    if (hostAuth == null || hostAuth.address == null || hostAuth.login == null) {
                        // An account with neither host auth usable is skipped, and the search
                        // goes on with the next account.
                        continue;
                    }
                }
                String ixAddress = hostAuth.address;
                String ixLogin = hostAuth.login;
                // Server and login must both match ignoring case, and then the email address must
                // match too. The first such account's id is returned; -1 means none matched or
                // accounts was null.
                if (ixAddress.equalsIgnoreCase(config.getServerName()) && ixLogin.equalsIgnoreCase(login)) {
                    if (account.emailAddress.equalsIgnoreCase(config.getEmailAddress())) {
                        accountID = account.id;
                        break;
                    }
                }
            }
        }
        return accountID;
    }

    /**
     * Maps a configuration to one entry of the provider's EAS list. The account name comes from
     * getUrl(), and the day count goes through toSyncPeriod and is stored as a string (14 days
     * give "4"). Every key below the user-defined block gets a fixed value that does not follow
     * the configuration.
     */
    public static Bundle toAccountBundle(ExchangeAccount2 accountDTO) {
        Bundle accountBundle = new Bundle();

        // User-defined parameters
        accountBundle.putString(EAS_ACCOUNT_NAME, accountDTO.getUrl());
        accountBundle.putString(EAS_EMAIL_ADDRESS, accountDTO.getEmailAddress());
        accountBundle.putString(EAS_USER_NAME, accountDTO.getUserName());
        accountBundle.putString(EAS_PASSWORD, accountDTO.getPassword());
        accountBundle.putString(EAS_DOMAIN, accountDTO.getDomainName());
        accountBundle.putString(EAS_SERVER_NAME, accountDTO.getServerName());
        accountBundle.putString(EAS_PERIOD_EMAIL, String.valueOf(toSyncPeriod(accountDTO.getDaysToSync())));
        accountBundle.putBoolean(EAS_USE_SSL, accountDTO.isUseSSL());
        accountBundle.putString(EAS_OAUTH_TYPE, "1");
        // Pre-defined default parameters
        accountBundle.putBoolean(EAS_IS_DEFAULT, false);
        accountBundle.putBoolean(EAS_TRUST_ALL, false);
        accountBundle.putString(EAS_PEAK, "0");
        accountBundle.putString(EAS_OFF_PEAK, "0");
        // With minutes counted from 00:00, peak time runs from 480 to 1020, that is 08:00 to
        // 17:00; updateExchangeConfig sets the same peak values.
        accountBundle.putInt(EAS_PEAK_START_TIME, 480);
        accountBundle.putInt(EAS_PEAK_END_TIME, 1020);
        accountBundle.putInt(EAS_PEAK_DAYS, 0x3e);
        accountBundle.putBoolean(EAS_ROAMING_SCHEDULE, false);
        accountBundle.putString(EAS_2007_RETRIEVAL_SIZE, "7");
        accountBundle.putString(EAS_2003_RETRIEVAL_SIZE, "6");
        accountBundle.putString(EAS_PERIOD_CALENDAR, "4");
        accountBundle.putBoolean(EAS_SYNC_CONTACTS, true);
        accountBundle.putBoolean(EAS_SYNC_CALENDAR, true);

        accountBundle.putBoolean(EAS_ALLOW_ACCOUNT_SETTINGS_CHANGE, true);
        accountBundle.putBoolean(EAS_ALLOW_ACCOUNT_SERVER_SETTINGS_CHANGE, true);
        accountBundle.putBoolean(EAS_ALLOW_INCOMING_ATTACHMENTS, true);
        accountBundle.putBoolean(EAS_ALLOW_EMAIL_NOTIFICATIONS, true);

        return accountBundle;
    }

    /**
     * Apply a new email account configuration.
     *
     * @param newConfig New configuration to be applied.
     */
    private void applyConfig(
        ExchangeAccount2 newConfig
    ) throws Exception {
        Context context = this.context;
        EnterpriseDeviceManager enterpriseManager = EnterpriseDeviceManager.getInstance(context);
        DeviceAccountPolicy deviceAccountPolicy = enterpriseManager.getDeviceAccountPolicy();
        // The Exchange package is cleared from the removal blacklist before any account is deleted
        // below.
        deviceAccountPolicy.clearAccountsFromRemovalBlackList("com.samsung.android.exchange");
        ExchangeAccountPolicy accountPolicy = enterpriseManager.getExchangeAccountPolicy();
        Account[] existingAccounts = accountPolicy.getAllEASAccounts();
        // -1 means no device account matches the server, login and address.
        long accountID = findAccountId(newConfig, existingAccounts);
        // The current provider restrictions are copied into a mutable list. The branches below
        // remove or replace entries and push the list back only when needed.
        Bundle bundle = KnoxHelper.getAppRestrictions(this.context, "com.samsung.android.email.provider");
        Bundle[] configBundles = getConfigBundles(bundle);
        List<Bundle> configBundleList = new ArrayList<>(Arrays.asList(configBundles));

        var accountStore = new ExchangeAccountStore(context);
        // The configuration's label is the store key.
        var existingConfig = accountStore.findByUuid(newConfig.getLabel());
        if (existingConfig != null) {
            if (accountID == -1L) {
                // Account not found on the device: statuses 0, 2 and 4 apply the configuration again below
                if (existingConfig.getStatus() != 0
                    && existingConfig.getStatus() != 2
                    && existingConfig.getStatus() != 4) {
                    // With no device account, status 1 keeps status 1 and only refreshes the
                    // stored fields. Any other status outside 0, 2 and 4 returns with nothing
                    // changed.
                    if (existingConfig.getStatus() == 1) {
                        newConfig.setId(existingConfig.getId());
                        newConfig.setStatus(1);
                        accountStore.updateAccount(newConfig);
                    }
                    return;
                }
            } else {
                // Work is done only if the new kind is higher or the configuration now describes
                // another account. The same account with an equal or lower kind falls to the else
                // branch and returns.
                if (newConfig.getKind() > existingConfig.getKind() || !newConfig.isSameAccount(existingConfig)) {
                    // In-place edits are used only when both the account and the OAuth choice are
                    // unchanged. Switching OAuth on or off goes down the removal path below
                    // instead.
                    if (newConfig.isSameAccount(existingConfig)
                        && newConfig.isUseOAuth() == existingConfig.isUseOAuth()
                    ) {
                        // Same account, just different revision: update the account settings and store the new version
                        if (updateAccountSettings(accountPolicy, accountID, newConfig, existingConfig)) {
                            // needs to rewrite the account
                            accountPolicy.sendAccountsChangedBroadcast();
                        }
                        // Stored with status 0 whether or not any setting actually changed.
                        newConfig.setId(existingConfig.getId());
                        newConfig.setStatus(0);
                        accountStore.updateAccount(newConfig);
                        return;
                    }

                    // When the old address is in the provider list, the account is dropped from
                    // the list rather than deleted through the policy. The int index makes remove
                    // act by position. For non-OAuth the shortened list is pushed at once, since
                    // the password path below adds the account through the policy. The OAuth path
                    // pushes its own list later.
                    if (indexOfEmailAddress(configBundleList, existingConfig.getEmailAddress()) != -1) {
                        //Old account has been added via the application configuration. Clear old configuration.
                        configBundleList.remove(indexOfEmailAddress(configBundleList, existingConfig.getEmailAddress()));
                        if (!newConfig.isUseOAuth()) {
                            Bundle[] newConfigBundles = configBundleList.toArray(new Bundle[0]);
                            Bundle emailConfig = buildConfigBundle(newConfigBundles);
                            KnoxHelper.setAppRestrictions(this.context, "com.samsung.android.email.provider", emailConfig);
                        }
                    } else {
                        // Otherwise the device account is deleted, and a failed delete throws
                        // before the store is touched.
                        PolicyUtils.allowAccountChanges(this.context);
                        if (!accountPolicy.deleteAccount(accountID)) {
                            throw new Exception("Could not remove previous configuration");
                        }

                        accountPolicy.sendAccountsChangedBroadcast();
                        // OAuth configurations are not added again here. Instead status 5 is
                        // stored and SamsungExchangeWorker is queued with the configuration.
                        if (newConfig.isUseOAuth()) {
                            newConfig.setId(existingConfig.getId());
                            newConfig.setStatus(5);
                            accountStore.updateAccount(newConfig);
                            SamsungExchangeWorker.enqueue(context, newConfig);
                            return; //прервать применение конфигурации
                        }
                    }
                } else {
                    if (existingConfig.getLastSyncTime() == 0) {
                        existingConfig.setLastSyncTime(accountID);
                        accountStore.updateAccount(existingConfig);
                    }
                    return; //Без изменений
                }
            }
        } else {
            // No stored record but a matching device account: it is taken out of the provider list
            // or deleted, as in the branch above.
            if (accountID != -1L) {
                if (indexOfEmailAddress(configBundleList, newConfig.getEmailAddress()) != -1) {
                    //Old account has been added via the application configuration. Clear old configuration.
                    configBundleList.remove(indexOfEmailAddress(configBundleList, newConfig.getEmailAddress()));
                } else {
                    //Old account had not been added via the application configuration. Remove old account, then add another account
                    PolicyUtils.allowAccountChanges(this.context);
                    if (!accountPolicy.deleteAccount(accountID)) {
                        throw new Exception("Failed to remove existing account");
                    }

                    accountPolicy.sendAccountsChangedBroadcast();
                    // Same OAuth hand-off as above, except that the configuration is inserted as a
                    // new row with status 5.
                    if (newConfig.isUseOAuth()) {
                        newConfig.setStatus(5);
                        accountStore.insertAccount(newConfig);
                        SamsungExchangeWorker.enqueue(context, newConfig);
                        return; //прервать применение конфигурации
                    }
                }
            }
        }
        // Reached when nothing above returned: either there is no device account, or the old one
        // has just been removed from the provider list or from the device.
        if (newConfig.isUseOAuth()) {
            // Add a new account
            Bundle newAccount = toAccountBundle(newConfig);
            int configIndex = indexOfEmailAddress(configBundleList, newConfig.getEmailAddress());
            if (configIndex != -1) {
                configBundleList.set(configIndex, newAccount);   //Replace old config bundle
            } else {
                configBundleList.add(newAccount);
            }
            Bundle[] newConfigBundles = configBundleList.toArray(new Bundle[0]);
            Bundle emailConfig = buildConfigBundle(newConfigBundles);
            KnoxHelper.setAppRestrictions(this.context, "com.samsung.android.email.provider", emailConfig);
            newConfig.setStatus(0);
            if (existingConfig != null) {
                newConfig.setId(existingConfig.getId());
                accountStore.updateAccount(newConfig);
            } else {
                accountStore.insertAccount(newConfig);
            }
        } else {
            //no OAuth
            if (!TextUtils.isEmpty(newConfig.getPassword())) {
                newConfig.setStatus(3);
                if (existingConfig != null) {
                    newConfig.setId(existingConfig.getId());
                    accountStore.updateAccount(newConfig);
                } else {
                    // For a new row, the value returned by insertAccount becomes the id used by
                    // the later update.
                    newConfig.setId(accountStore.insertAccount(newConfig));
                }
                updateExchangeConfig(newConfig);   //Update account immediately
                accountPolicy.sendAccountsChangedBroadcast();
                newConfig.setStatus(3);
                if (existingConfig != null) {
                    newConfig.setId(existingConfig.getId());
                    accountStore.updateAccount(newConfig);
                } else {
                    accountStore.updateAccount(newConfig);
                }
            } else {
                // Without a password no device account is added; status 1 is stored and
                // notification sync is started.
                newConfig.setStatus(1);
                if (existingConfig != null) {
                    newConfig.setId(existingConfig.getId());
                    accountStore.updateAccount(newConfig);
                } else {
                    accountStore.insertAccount(newConfig);
                }

                NotificationSync notificationSync = NotificationSync.getInstance(this.context);
                notificationSync.setRunning(true);
            }
        }
    }

    /**
     * Pushes to the existing device account only the fields that differ from the stored
     * configuration, and returns true if any setter ran. An empty new URL never renames the
     * account. Day counts are compared raw, so going from 14 to 20 calls setPastDaysToSync even
     * though both map to code 4. The password is compared as a SHA-256 hex string against the
     * stored hash, and is never sent for OAuth or when empty.
     */
    private boolean updateAccountSettings(ExchangeAccountPolicy accountPolicy,
                                          long oldAccountId,
                                          ExchangeAccount2 newConfig, ExchangeAccount2 oldConfig) {
        var needsUpdate = false;
        if (!TextUtils.isEmpty(newConfig.getUrl())
            && !newConfig.getUrl().equals(oldConfig.getUrl())) {
            accountPolicy.setAccountName(newConfig.getUrl(), oldAccountId);
            needsUpdate = true;
        }
        if (newConfig.isUseSSL() != oldConfig.isUseSSL()) {
            accountPolicy.setSSL(newConfig.isUseSSL(), oldAccountId);
            needsUpdate = true;
        }
        if (newConfig.getDaysToSync() != oldConfig.getDaysToSync()) {
            accountPolicy.setPastDaysToSync(toSyncPeriod(newConfig.getDaysToSync()), oldAccountId);
            needsUpdate = true;
        }
        if (!newConfig.isUseOAuth()
            && !TextUtils.isEmpty(newConfig.getPassword())) {
            String newPasswordHash = CryptoUtils.sha256Hex(newConfig.getPassword());
            if (newPasswordHash != null && !newPasswordHash.equals(oldConfig.getPasswordHash())) {
                accountPolicy.setPassword(newConfig.getPassword(), oldAccountId);
                needsUpdate = true;
            }
        }
        return needsUpdate;
    }

    /**
     * Does nothing when the store is empty. For each stored configuration, the matching device
     * account is deleted, with a broadcast after each success. Where there is no device account, a
     * status 3 entry is removed as a pending account on Knox API 6 or later. Then the provider
     * restrictions are cleared if they hold any EAS entry, and the store is emptied. Any exception
     * is only logged, and one thrown midway leaves the store rows in place.
     */
    @Override
    public void clearExchangeConfigs() {
        try {
            ExchangeAccountStore exchangeStore = new ExchangeAccountStore(this.context);
            List<ExchangeAccount2> configList = exchangeStore.getAllWhere(null);
            if (!configList.isEmpty()) {
                PolicyUtils.allowAccountChanges(this.context);
                if (EnterpriseDeviceManager.getAPILevel() >= 6) {
                    DeviceAccountPolicy deviceAccountPolicy = enterpriseManager.getDeviceAccountPolicy();
                    deviceAccountPolicy.clearAccountsFromRemovalBlackList("com.samsung.android.exchange");
                }
                ExchangeAccountPolicy accountPolicy = enterpriseManager.getExchangeAccountPolicy();
                for (ExchangeAccount2 config : configList) {
                    // The account list is fetched afresh for each configuration, after any earlier
                    // delete.
                    long accountID = findAccountId(config, accountPolicy.getAllEASAccounts());
                    if (accountID != -1L) {
                        if (accountPolicy.deleteAccount(accountID)) {
                            accountPolicy.sendAccountsChangedBroadcast();
                        }
                    } else {
                        if (config.getStatus() == 3) {
                            if (EnterpriseDeviceManager.getAPILevel() >= 6) {
                                accountPolicy.removePendingAccount(
                                    config.getEmailAddress(),
                                    config.getUserName(),
                                    config.getDomainName(),
                                    config.getServerName());
                            }
                        }
                    }
                }
                Bundle bundle = KnoxHelper.getAppRestrictions(this.context, "com.samsung.android.email.provider");
                if (bundle != null) {
                    Parcelable[] parcelables = bundle.getParcelableArray(EXCHANGE_CONFIG_EAS_EMAIL_LIST);
                    if (parcelables != null && parcelables.length != 0) {
                        // The restrictions are replaced by an empty Bundle rather than one built
                        // by buildConfigBundle.
                        KnoxHelper.setAppRestrictions(this.context, "com.samsung.android.email.provider", new Bundle());
                    }
                }
                exchangeStore.deleteAll();
            }
        } catch (Exception e) {
            // Exceptions without a message are logged by their class name.
            String message = e.getMessage();
            if (message == null) {
                message = e.getClass().getSimpleName();
            }
            Log.e("KnoxExchangeManager", message);
        }
    }

    /**
     * Removes the account behind the stored configuration with this UUID, and does nothing when
     * there is none. Errors from the blacklist removal are ignored. An entry in the provider list
     * is removed from the list. Otherwise the device account is deleted, or, for status 3 with no
     * device account, the pending account is removed on Knox API 6 or later. Only after that is
     * the store row deleted and a local status broadcast sent, so a failed delete throws and keeps
     * the row. A SecurityException schedules the immediate KPE check and is rethrown.
     */
    @Override
    public void setAccount(String accountUuid) throws Exception {
        var accountStore = new ExchangeAccountStore(context);
        var existingConfig = accountStore.findByUuid(accountUuid);
        if (existingConfig != null) {
            try {
                AccountBlacklistHelper.removeAccountFromBlacklist(context, "com.samsung.android.exchange", existingConfig.getEmailAddress());
            } catch (Exception e) {
            }
            try {
                Bundle bundle = KnoxHelper.getAppRestrictions(this.context, "com.samsung.android.email.provider");
                Bundle[] configBundles = getConfigBundles(bundle);
                List<Bundle> configBundleList = new ArrayList<>(Arrays.asList(configBundles));
                int indexOfEmailAddress = indexOfEmailAddress(configBundleList, existingConfig.getEmailAddress());

                if (indexOfEmailAddress != -1) {
                    configBundleList.remove(indexOfEmailAddress);
                    Bundle[] newConfigBundles = configBundleList.toArray(new Bundle[0]);
                    Bundle accountBundle = buildConfigBundle(newConfigBundles);
                    KnoxHelper.setAppRestrictions(this.context, "com.samsung.android.email.provider", accountBundle);
                } else {
                    Context context = this.context;
                    EnterpriseDeviceManager enterpriseManager = EnterpriseDeviceManager.getInstance(context);
                    ExchangeAccountPolicy accountPolicy = enterpriseManager.getExchangeAccountPolicy();
                    long accountId = findAccountId(existingConfig, accountPolicy.getAllEASAccounts());
                    if (accountId != -1L) {
                        PolicyUtils.allowAccountChanges(this.context);
                        if (accountPolicy.deleteAccount(accountId)) {
                            accountPolicy.sendAccountsChangedBroadcast();
                        } else {
                            throw new Exception("Failed to delete account " + existingConfig.getEmailAddress());
                        }
                    } else {
                        if (existingConfig.getStatus() == 3) {
                            if (EnterpriseDeviceManager.getAPILevel() >= 6) {
                                accountPolicy.removePendingAccount(
                                    existingConfig.getEmailAddress(),
                                    existingConfig.getUserName(),
                                    existingConfig.getDomainName(),
                                    existingConfig.getServerName());
                            }
                        }
                    }
                }
                accountStore.deleteById(existingConfig.getId());
                Intent intent = new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED");
                LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            } catch (SecurityException se) {
                KnoxHelper.scheduleImmediateKpeCheck(this.context);
                throw se;
            }
        }
    }

    /**
     * Entry point for one configuration. OAuth needs Android 9 (API 28) and a provider version
     * code of at least 610000000. When the provider or its version does not qualify, the
     * configuration is stored with status 4 and nothing is applied.
     */
    @Override
    public void addExchangeConfig(ExchangeAccount2 config) {
        try {
            if (config.isUseOAuth() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                throw new Exception("Android 9 (Pie) is required for OAuth authentication");
            }
            if (!PolicyUtils.isPasswordCompliant(this.context)) {
                throw new ComplianceException();
            }
            long versionCode = CommonUtils.getVersionCodeOf(this.context, "com.samsung.android.email.provider");
            // Worked cases: a missing provider (-1) gives status 4 for any configuration. Version
            // code 600000000 applies a password configuration but gives status 4 for an OAuth one.
            if (versionCode != -1L && (!config.isUseOAuth() || versionCode >= 610000000L)) {
                applyConfig(config);
            } else {
                //The app is missing or too old for this configuration
                config.setStatus(4);
                Context context = this.context;
                var accountStore = new ExchangeAccountStore(context);
                var existingConfig = accountStore.findByUuid(config.getLabel());
                if (existingConfig != null) {
                    config.setId(existingConfig.getId());
                    accountStore.updateAccount(config);
                } else {
                    accountStore.insertAccount(config);
                }
            }
        } catch (ComplianceException ce) {
            // Caught ahead of the general clause so it is rethrown unwrapped. The
            // SecurityException clause likewise keeps that runtime exception from being wrapped.
            throw sneakyThrow(ce);
        } catch (SecurityException se) {
            KnoxHelper.scheduleImmediateKpeCheck(this.context);
            throw se;
        } catch (Exception e) {
            // Every other failure, including the Android version check, is rethrown as one
            // Exception carrying the configuration URL and the original message.
            String message = String.format("Failed to add Exchange account %s. Error message: %s",
                config.getUrl(), e.getMessage());
            throw sneakyThrow(new Exception(message));
        }
    }

    /**
     * Adds a new Exchange account through the Knox policy from the configuration's address, user,
     * domain, server and password. The display name comes from getUrl() and the sync lookback from
     * toSyncPeriod. The other fields are fixed values, and several of them, such as the peak hours
     * and days, equal those in toAccountBundle. A negative result from addNewAccount throws.
     */
    @Override
    public void updateExchangeConfig(ExchangeAccount2 config) throws Exception {
        PolicyUtils.allowAccountChanges(this.context);
        ExchangeAccount exchangeAccount = new ExchangeAccount(
            config.getEmailAddress(),
            config.getUserName(),
            config.getDomainName(),
            config.getServerName(),
            config.getPassword()
        );
        exchangeAccount.displayName = config.getUrl();
        exchangeAccount.syncLookback = toSyncPeriod(config.getDaysToSync());
        exchangeAccount.useSSL = config.isUseSSL();
        exchangeAccount.isDefault = false;
        exchangeAccount.emailNotificationVibrateAlways = false;
        exchangeAccount.acceptAllCertificates = false;
        exchangeAccount.syncInterval = -2;
        exchangeAccount.protocolVersion = "12.1";
        exchangeAccount.peakStartTime = 480;
        exchangeAccount.peakEndTime = 1020;
        exchangeAccount.peakDays = 0x3e;
        exchangeAccount.offPeak = -2;
        exchangeAccount.roamingSchedule = 0;
        exchangeAccount.retrivalSize = 7;
        exchangeAccount.periodCalendar = 4;
        exchangeAccount.isNotify = true;
        exchangeAccount.syncContacts = 1;
        exchangeAccount.syncCalendar = 1;
        ExchangeAccountPolicy accountPolicy = this.enterpriseManager.getExchangeAccountPolicy();
        long exchangeAccountResult = accountPolicy.addNewAccount(exchangeAccount);
        if (exchangeAccountResult < 0L) {
            throw new Exception("Unknown error");
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
