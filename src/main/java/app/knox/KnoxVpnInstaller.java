/*
 * Installs, updates and removes VPN profiles through the Knox VpnPolicy and keeps a matching
 * record for each in ConfigurationStore. updateVpnConfig is the main path: it checks the name and
 * password compliance, skips unchanged profiles, requires the credential storage, deletes a
 * renamed or retyped profile, then installs through addVpnConfig and writes the store.
 * addVpnConfig either edits an existing profile field by field or creates a new one. Profiles are
 * found on the device by name, while stored records are looked up by name in removeVpnConfig and
 * by label in updateVpnConfig.
 */
package app.knox;

import app.config.VpnConfigurator;

import app.config2.VpnConfiguration;
import app.config2.ConfigurationStore;

import app.common.PolicyUtils;
import app.common.NotificationSync;
import app.common.CryptoUtils;

import app.errors.ComplianceException;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.net.vpn.VpnAdminProfile;
import com.samsung.android.knox.net.vpn.VpnPolicy;

public class KnoxVpnInstaller implements VpnConfigurator {
    private final Context context;
    private final EnterpriseDeviceManager enterpriseManager;

    public KnoxVpnInstaller(Context context) {
        this.context = context;
        this.enterpriseManager = EnterpriseDeviceManager.getInstance(context);
    }

    /**
     * Maps config types to Knox type strings: "L2TP" becomes "L2TP_IPSEC_PSK", "PPTP" stays the
     * same, and any other value, including null, becomes an empty string.
     */
    private String toVpnType(String vpnType) {
        if ("L2TP".equals(vpnType)) {
            return "L2TP_IPSEC_PSK";
        } else if ("PPTP".equals(vpnType)) {
            return "PPTP";
        }
        return "";
    }

    /**
     * A profile counts as installed when VpnPolicy returns a non-null id for its name.
     */
    private boolean profileExists(String profileName) {
        VpnPolicy vpnPolicy = enterpriseManager.getVpnPolicy();
        return vpnPolicy.getId(profileName) != null;
    }

    @Override
    public void clearVpnConfigs() {
        ConfigurationStore configurationStore = new ConfigurationStore(context);
        VpnPolicy vpnPolicy = enterpriseManager.getVpnPolicy();

        // Deletes by the names held in the store, so installed profiles with no stored record are
        // left alone. The store is cleared only after all the delete calls.
        for (String vpnName : configurationStore.getVpnNames()) {
            vpnPolicy.deleteProfile(vpnName);
        }

        configurationStore.clearVpns();
    }

    @Override
    public void removeVpnConfig(String name) {
        ConfigurationStore configurationStore = new ConfigurationStore(context);
        VpnConfiguration vpnConfig = configurationStore.getVpnConfig(name);

        if (vpnConfig != null) {
            // Deletes the installed profile under the stored config's name and then drops the
            // record, and does nothing when no record matches.
            enterpriseManager.getVpnPolicy().deleteProfile(vpnConfig.getName());
            configurationStore.deleteVpn(name);
        }
    }

    @Override
    public void addVpnConfig(VpnConfiguration vpnConfig) throws Exception {
        VpnPolicy vpnPolicy = enterpriseManager.getVpnPolicy();

        String profileName = vpnConfig.getName();
        String vpnType = toVpnType(vpnConfig.getType());

        // An existing profile is edited in place; a failed username, password or shared-secret
        // update throws and stops the remaining updates.
        if (profileExists(profileName)) {
            vpnPolicy.setServerName(profileName, vpnConfig.getRemoteHost());

            if (!vpnPolicy.setUserName(profileName, vpnConfig.getUserName())) {
                throw new Exception("Failed to update username");
            }

            if (!vpnPolicy.setUserPassword(profileName, vpnConfig.getUserPassword())) {
                throw new Exception("Failed to update user password");
            }

            if ("L2TP_IPSEC_PSK".equals(vpnType)) {
                if (TextUtils.isEmpty(vpnConfig.getSharedSecret())) {
                    throw new Exception("A shared secret is required");
                }

                // The shared secret is held as Base64 and decoded to a String with the platform
                // default charset before it is handed to Knox.
                if (!vpnPolicy.setIPSecPreSharedKey(profileName, new String(Base64.decode(vpnConfig.getSharedSecret(), Base64.DEFAULT)))) {
                    throw new Exception("Failed to update shared secret");
                }
            }
        } else {
            VpnAdminProfile vpnAdminProfile = new VpnAdminProfile();
            vpnAdminProfile.profileName = vpnConfig.getName();
            vpnAdminProfile.userName = vpnConfig.getUserName();
            vpnAdminProfile.userPassword = vpnConfig.getUserPassword();
            vpnAdminProfile.serverName = vpnConfig.getRemoteHost();
            vpnAdminProfile.vpnType = toVpnType(vpnConfig.getType());

            if ("PPTP".equals(vpnAdminProfile.vpnType)) {
                // Any encryption level above 0 turns PPTP encryption on.
                vpnAdminProfile.enablePPTPEncryption = vpnConfig.getEncryptionLevel() > 0;
            } else if ("L2TP_IPSEC_PSK".equals(vpnAdminProfile.vpnType)) {
                if (TextUtils.isEmpty(vpnConfig.getSharedSecret())) {
                    throw new Exception("A shared secret is required");
                }

                vpnAdminProfile.ipsecPreSharedKey = new String(Base64.decode(vpnConfig.getSharedSecret(), Base64.DEFAULT));
            }

            boolean success = vpnPolicy.createProfile(vpnAdminProfile);

            if (!success) {
                throw new Exception("Unknown error");
            }
        }
    }

    @Override
    public void updateVpnConfig(VpnConfiguration vpnConfig) {
        try {
            if (TextUtils.isEmpty(vpnConfig.getName())) {
                throw new Exception("The VPN configuration must have a name");
            }

            if (!PolicyUtils.isPasswordCompliant(context)) {
                throw new ComplianceException();
            }

            VpnPolicy vpnPolicy = enterpriseManager.getVpnPolicy();
            ConfigurationStore configurationStore = new ConfigurationStore(context);
            VpnConfiguration storedConfig = configurationStore.getVpnConfig(vpnConfig.getLabel());

            // If the profile is installed, the version is not increased
            // and nothing else changed, then we have nothing to do.
            if (profileExists(vpnConfig.getName())
                    && storedConfig != null
                    && vpnConfig.getKind() <= storedConfig.getKind()
                    && !vpnConfig.differsFrom(storedConfig)) {
                return;
            }

            // Note that VPN-configurations cannot be installed
            // without at least a 4-pin passcode on the device.
            if (enterpriseManager.getCertificateProvisioning().getCredentialStorageStatus() != 1) {
                throw new Exception("Cannot open the credential storage. Note that VPN-configurations cannot be installed without at least a 4-pin passcode on the device.");
            }

            if (storedConfig != null && profileExists(storedConfig.getName())) {
                String vpnType = toVpnType(vpnConfig.getType());

                if ("L2TP_IPSEC_PSK".equals(vpnType) && TextUtils.isEmpty(vpnConfig.getSharedSecret())) {
                    throw new Exception("A shared secret is required");
                }

                if ("L2TP_IPSEC_PSK".equals(vpnType)) {
                    // The decoded value is discarded; this call makes malformed Base64 throw
                    // before the old profile is deleted.
                    Base64.decode(vpnConfig.getSharedSecret(), Base64.DEFAULT);
                }

                String storedVpnType = toVpnType(storedConfig.getType());

                // VPN profiles are identified by their name, so a renamed
                // or retyped profile replaces the previously installed one.
                if (!vpnConfig.getName().equals(storedConfig.getName()) || !vpnType.equals(storedVpnType)) {
                    vpnPolicy.deleteProfile(storedConfig.getName());
                }
            }

            // A profile is installed only when a password is present; the port field is set to 0
            // in that case and to 1 otherwise.
            if (!TextUtils.isEmpty(vpnConfig.getUserPassword())) {
                vpnConfig.setPort(0);
                addVpnConfig(vpnConfig);

                if (storedConfig != null) {
                    // Updating a record keeps the stored timestamp, and on this path also stores
                    // the SHA-256 hex of the password.
                    vpnConfig.setTimestamp(storedConfig.getTimestamp());
                    vpnConfig.setUserPasswordHash(CryptoUtils.sha256Hex(vpnConfig.getUserPassword()));

                    configurationStore.updateVpn(vpnConfig);
                } else {
                    configurationStore.insertVpn(vpnConfig);
                }
            } else {
                vpnConfig.setPort(1);

                if (storedConfig != null) {
                    vpnConfig.setTimestamp(storedConfig.getTimestamp());
                    configurationStore.updateVpn(vpnConfig);
                } else {
                    configurationStore.insertVpn(vpnConfig);
                }

                // With no password, the record is saved without installing anything and
                // NotificationSync is set running.
                NotificationSync.getInstance(context).setRunning(true);
            }
        } catch (ComplianceException ex) {
            throw sneakyThrow(ex);
        } catch (Exception ex) {
            throw sneakyThrow(new Exception(String.format("Failed to install VPN configuration %s. Error message: %s", vpnConfig.getUrl(), ex.getMessage())));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
