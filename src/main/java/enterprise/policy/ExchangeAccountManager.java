/*
 * Keeps Exchange ActiveSync accounts on the device in step with records in ExchangeAccountStore.
 * addExchangeConfig looks up the stored record with the same label and checks whether a matching
 * account already exists on the device. From that, the kinds and the password hash, it decides
 * whether to recreate the device account through updateExchangeConfig or only update the record. A
 * request with no password is stored with status 1 and NotificationSync is started instead.
 * clearExchangeConfigs and setAccount remove device accounts for stored records and then delete
 * those records; the admin component is resolved once in the constructor.
 */
package enterprise.policy;

import app.config.ExchangeConfigurator;

import app.config2.ExchangeAccount2;
import app.config2.ExchangeAccountStore;

import app.common.NotificationSync;
import app.common.PermissionHelper;
import app.common.PolicyUtils;
import app.common.CryptoUtils;
import app.common.SonyEnterpriseCompat;

import app.errors.ComplianceException;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.velnenor.enterprise.Configuration;
import com.velnenor.enterprise.support.EnterpriseSupport;

import java.util.Locale;
import java.util.Objects;

public class ExchangeAccountManager implements ExchangeConfigurator {
    private final ComponentName adminComponent;
    private final Context context;

    public ExchangeAccountManager(Context ctx) {
        this.context = ctx;
        this.adminComponent = PolicyAdminReceiver.getComponentName(ctx);
    }

    /**
     * Returns the first account whose name equals name ignoring case, or null when none match or
     * the array is empty.
     */
    public static Account findAccountByName(String name, Account[] accounts) {
        for (Account acc : accounts) {
            if (acc.name.equalsIgnoreCase(name)) {
                return acc;
            }
        }
        return null;
    }

    @Override
    public void clearExchangeConfigs() {
        try {
            // Only records with Status=0 get a device-side removal, and every record is deleted
            // afterwards. An exception anywhere is logged by message or class name and ends the
            // method, so deleteAll is skipped in that case.
            ExchangeAccountStore store = new ExchangeAccountStore(this.context);
            SonyEnterpriseCompat compat = new SonyEnterpriseCompat(this.context, this.adminComponent);
            for (ExchangeAccount2 acc : store.getAllWhere("Status=0")) {
                // The failure log is written when removeEmailAccountWithRetry returns true.
                if (compat.removeEmailAccountWithRetry(acc.getEmailAddress())) {
                    Log.e("SonyExchangeManager", "Failed to remove Exchange account: " + acc.getEmailAddress());
                }
            }
            store.deleteAll();
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            Log.e("SonyExchangeManager", msg);
        }
    }

    @Override
    public void setAccount(String label) {
        // Looks up the record whose uuid equals label; if found, its device account is removed by
        // email and the record is deleted by id. Nothing happens when no record matches.
        ExchangeAccountStore store = new ExchangeAccountStore(this.context);
        ExchangeAccount2 acc = store.findByUuid(label);
        if (acc != null) {
            if (new SonyEnterpriseCompat(this.context, PolicyAdminReceiver.getComponentName(this.context)).removeEmailAccountWithRetry(acc.getEmailAddress())) {
                Log.e("SonyExchangeManager", "Failed to remove Exchange account: " + acc.getEmailAddress());
            }
            store.deleteById(acc.getId());
        }
    }

    @Override
    public void addExchangeConfig(ExchangeAccount2 newAcc) throws ComplianceException, Exception {
        try {
            if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.ADD_EAS_ACCOUNT)) {
                if (PolicyUtils.isPasswordCompliant(this.context)) {
                    Configuration sonyConfig = new Configuration(this.context);
                    ExchangeAccountStore store = new ExchangeAccountStore(this.context);
                    ExchangeAccount2 existingAcc = store.findByUuid(newAcc.getLabel());
                    boolean removeEmailAccount = false;
                    boolean replaceAccount = false;
                    // removeEmailAccount records whether the device already holds an account for
                    // this email. With GET_ACCOUNTS it is checked case-insensitively against the
                    // device's Exchange accounts; without that permission, an existing stored
                    // record is taken as proof.
                    if (PermissionHelper.ensurePermission(this.context, "android.permission.GET_ACCOUNTS")) {
                        AccountManager am = (AccountManager) this.context.getSystemService(Context.ACCOUNT_SERVICE);
                        Objects.requireNonNull(am);
                        removeEmailAccount = findAccountByName(newAcc.getEmailAddress(), SonyEnterpriseCompat.getExchangeAccounts(am)) != null;
                    } else if (existingAcc != null) {
                        removeEmailAccount = true;
                    }
                    // With no record yet, any device account with this email is removed first, and
                    // the account is always created.
                    if (existingAcc == null) {
                        if (removeEmailAccount && EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.ADD_REMOVE_EMAIL_ACCOUNT)) {
                            sonyConfig.removeEmailAccount(this.adminComponent, newAcc.getEmailAddress());
                        }
                        replaceAccount = true;
                    } else if (existingAcc.getKind() == 0) {
                        if (existingAcc.getStatus() == 0) {
                            if (removeEmailAccount) {
                                boolean passwordChanged;
                                String pwd = newAcc.getPassword();
                                if (TextUtils.isEmpty(pwd) || (pwd = CryptoUtils.sha256Hex(pwd)) == null || pwd.equals(existingAcc.getPasswordHash())) {
                                    passwordChanged = false;
                                } else {
                                    if (EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.ADD_REMOVE_EMAIL_ACCOUNT)) {
                                        sonyConfig.removeEmailAccount(this.adminComponent, newAcc.getEmailAddress().toLowerCase(Locale.US));
                                    }
                                    passwordChanged = true;
                                }
                                replaceAccount = passwordChanged;
                            } else {
                                replaceAccount = true;
                            }
                            // The password is unchanged, so the device account stays and only
                            // label and kind are copied into the stored record.
                            if (!replaceAccount) {
                                existingAcc.setLabel(newAcc.getLabel());
                                existingAcc.setKind(newAcc.getKind());
                                store.updateAccount(existingAcc);
                            }
                        }
                    } else if (newAcc.getKind() > existingAcc.getKind() || !newAcc.isSameAccount(existingAcc) || !removeEmailAccount) {
                        if (removeEmailAccount && EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.ADD_REMOVE_EMAIL_ACCOUNT)) {
                            sonyConfig.removeEmailAccount(this.adminComponent, newAcc.getEmailAddress());
                        }
                        replaceAccount = true;
                    }
                    if (replaceAccount) {
                        String password = newAcc.getPassword();
                        // With no password no device account is created; the record is kept with
                        // status 1 and NotificationSync is started.
                        if (TextUtils.isEmpty(password)) {
                            newAcc.setStatus(1);
                            if (existingAcc != null) {
                                newAcc.setId(existingAcc.getId());
                                store.updateAccount(newAcc);
                            } else {
                                store.insertAccount(newAcc);
                            }
                            NotificationSync.getInstance(this.context).setRunning(true);
                            return;
                        }
                        updateExchangeConfig(newAcc);
                        newAcc.setStatus(0);
                        // Reusing the existing id makes updateAccount overwrite the old row
                        // instead of adding a second one.
                        if (existingAcc != null) {
                            newAcc.setId(existingAcc.getId());
                            store.updateAccount(newAcc);
                            return;
                        }
                        store.insertAccount(newAcc);
                        return;
                    }
                    return;
                }
                throw new ComplianceException();
            }
            throw new Exception("Adding Exchange accounts is not supported on this device");
        } catch (ComplianceException e) {
            throw e;
        } catch (Exception e) {
            throw new Exception(String.format("Failed to add Exchange account %s. Error message: %s", new Object[]{newAcc.getUrl(), e.getMessage()}));
        }
    }

    @Override
    public void updateExchangeConfig(ExchangeAccount2 acc) {
        // useSSL selects port 443 with "SSL"; otherwise port 80 is used with no security string.
        new Configuration(this.context).addEasAccount(this.adminComponent, acc.getUrl(), acc.getEmailAddress(), acc.getUserName(), acc.getPassword(), acc.getDomainName(), acc.getServerName(), acc.isUseSSL() ? 443 : 80, acc.isUseSSL() ? "SSL" : null, true, null, true, true, true);
    }
}
