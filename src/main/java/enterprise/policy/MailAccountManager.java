/*
 * Creates and removes device email accounts through the Configuration API, with each account
 * mirrored by a MailConfiguration record in MailConfigurationStore. configureAccount validates the
 * request, decides by kind whether to replace a stored record, and fills in the outgoing security
 * type from the port when it is unset. It then either creates the device account through
 * createAccount or, when there is no password, stores the record with status 1 and starts
 * NotificationSync. removeAccounts and setDefaultAccount delete device accounts together with
 * their records.
 */
package enterprise.policy;

import app.config.MailPolicy;
import app.config.AppEntry;

import app.config2.MailConfiguration;
import app.config2.MailConfigurationStore;

import app.common.NotificationSync;
import app.common.PolicyUtils;

import app.errors.ComplianceException;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.velnenor.enterprise.Configuration;
import com.velnenor.enterprise.support.EnterpriseSupport;

public class MailAccountManager implements MailPolicy {
    private final Context context;

    public MailAccountManager(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void createAccount(MailConfiguration config) {
        // Incoming and outgoing settings are passed straight through; only the two security types
        // are converted, by toSecurityProtocol.
        new Configuration(this.context).addEmailAccount(PolicyAdminReceiver.getComponentName(this.context), config.getName(), config.getMailAddress(), config.getIncomingPassword(), config.getIncomingHostName(), config.getIncomingUsername(), config.getProtocol(), config.getIncomingPort(), toSecurityProtocol(config.getIncomingSecurityType()), config.getOutgoingUsername(), config.getOutgoingHostName(), config.getOutgoingPort(), toSecurityProtocol(config.getOutgoingSecurityType()), false, null);
    }

    /**
     * Maps 1 to "SSL", 2 to "TLS", and any other value, including 0, to null.
     */
    private String toSecurityProtocol(int type) {
        if (type == 1) {
            return "SSL";
        }
        return type == 2 ? "TLS" : null;
    }

    @Override
    public void removeAccounts() {
        ComponentName componentName = PolicyAdminReceiver.getComponentName(this.context);
        MailConfigurationStore store = new MailConfigurationStore(this.context);
        Configuration sonyConfig = new Configuration(this.context);
        // Only records with status 0 have a device account to remove; all records are then
        // deleted.
        for (MailConfiguration item : store.listByStatus(0)) {
            sonyConfig.removeEmailAccount(componentName, item.getMailAddress());
        }
        store.deleteAll();
    }

    @Override
    public void setDefaultAccount(String label) {
        MailConfigurationStore store = new MailConfigurationStore(this.context);
        MailConfiguration mailConfig = store.getByUuid(label);
        if (mailConfig != null) {
            new Configuration(this.context).removeEmailAccount(PolicyAdminReceiver.getComponentName(this.context), mailConfig.getMailAddress());
            store.deleteByUuid(label);
        }
    }

    @Override
    public void configureAccount(MailConfiguration newMailConfig) throws ComplianceException, Exception {
        if (!EnterpriseSupport.isFeatureSupported(this.context, EnterpriseSupport.Feature.ADD_REMOVE_EMAIL_ACCOUNT)) {
            throw new Exception("This device does not support Mail configurations");
        } else if (newMailConfig.getOutgoingPassword() == null || newMailConfig.getOutgoingPassword().equals(newMailConfig.getIncomingPassword())) {
            if (newMailConfig.getOutgoingUsername() == null || newMailConfig.getOutgoingUsername().equals(newMailConfig.getIncomingUsername())) {
                if (PolicyUtils.isPasswordCompliant(this.context)) {
                    MailConfigurationStore store = new MailConfigurationStore(this.context);
                    boolean doReplace = true;
                    AppEntry existingConfig = store.getByUuid(newMailConfig.getLabel());
                    // An existing record is replaced only by a strictly higher kind; an equal or
                    // lower kind leaves everything untouched. Example: stored kind 2 with new kind
                    // 2 does nothing.
                    if (existingConfig != null && newMailConfig.getKind() <= existingConfig.getKind()) {
                        doReplace = false;
                    }
                    if (doReplace) {
                        // An unset outgoing security type is inferred from the port: 465 becomes 1
                        // ("SSL") and 587 becomes 2 ("TLS"). Other ports stay 0, which
                        // createAccount sends as null.
                        if (newMailConfig.getOutgoingSecurityType() == 0) {
                            if (newMailConfig.getOutgoingPort() == 465) {
                                newMailConfig.setOutgoingSecurityType(1);
                            } else if (newMailConfig.getOutgoingPort() == 587) {
                                newMailConfig.setOutgoingSecurityType(2);
                            }
                        }
                        String password = newMailConfig.getIncomingPassword();
                        // Without an incoming password no device account is created; the record is
                        // stored with status 1 and NotificationSync is started.
                        if (TextUtils.isEmpty(password)) {
                            NotificationSync.getInstance(this.context).setRunning(true);
                            newMailConfig.setStatus(1);
                        } else {
                            createAccount(newMailConfig);
                            newMailConfig.setStatus(0);
                        }
                        // Uses update when a record with this label exists and save otherwise.
                        if (existingConfig != null) {
                            store.update(newMailConfig);
                        } else {
                            store.save(newMailConfig);
                        }
                    }
                } else {
                    throw new ComplianceException();
                }
            } else {
                throw new Exception("Outgoing username must be the same as incoming username on Sony devices");
            }
        } else {
            throw new Exception("Outgoing password must be the same as incoming password on Sony devices");
        }
    }
}
