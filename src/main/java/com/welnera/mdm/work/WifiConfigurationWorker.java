package com.welnera.mdm.work;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.common.NotificationHelper;
import app.common.PermissionHelper;

import app.config.ConfigurationManager;

import app.config2.CertificateInfo2;
import app.config2.CertificateInstallation;
import app.config2.CertificateInstallationStore;
import app.config2.ConfigurationStore;
import app.config2.ConfigurationUpdate;
import app.config2.ConfigurationUpdateStore;
import app.config2.InstalledCertificateStore;
import app.config2.WifiConfiguration2;
import app.config2.WifiConfigurationDao;

import app.resources.StringIds;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import org.xml.sax.SAXException;

/**
 * Runs InstallProfile and RemoveProfile commands for WiFi profiles as foreground work, and reports
 * each outcome through CommandResponseWorker.
 */
public class WifiConfigurationWorker extends Worker {

    /**
     * Constructor.
     *
     * @param context the application context.
     * @param params  the worker parameters.
     */
    public WifiConfigurationWorker(@NonNull Context context, @NonNull WorkerParameters params) {

        super(context, params);
    }

    /**
     * Reports an error.
     *
     * @param context     the application context.
     * @param commandUuid the command UUID.
     * @param errorText   the error message.
     */
    private void reportError(Context context, String commandUuid, String errorText) {

        // Error responses carry no command type; acknowledgements do.
        CommandResponseWorker.enqueue(context, commandUuid, null, "Error", errorText);
    }

    /**
     * Reports that the command has been acknowledged.
     *
     * @param context     the application context.
     * @param commandUuid the command UUID.
     * @param commandType the command type.
     */
    private void reportAcknowledged(Context context, String commandUuid, String commandType) {

        CommandResponseWorker.enqueue(context, commandUuid, commandType, "Acknowledged", null);
    }

    /**
     * Removes certificates of a previous WiFi configuration that are no longer used
     * and stores the certificates of the new WiFi configuration.
     *
     * @param context             the application context.
     * @param wifiConfiguration   the WiFi configuration with new certificates.
     * @param previousProfileData the previous WiFi configuration, if available.
     */
    public static void removeReplacedProfiles(Context context,
                                              WifiConfiguration2 wifiConfiguration,
                                              WifiConfiguration2 previousProfileData) {

        // Old certificates are removed before the new ones are saved, so a certificate whose UUID
        // is unchanged is never removed here.
        InstalledCertificateStore certificateStore = new InstalledCertificateStore(context);

        // remove unused certificates from the database
        if (previousProfileData != null) {

            ConfigurationStore profileStore = new ConfigurationStore(context);

            // remove an unused CA certificate from the database
            if (previousProfileData.getCaCertificateUuid() != null
                    && !previousProfileData.getCaCertificateUuid().equals(wifiConfiguration.getCaCertificateUuid())) {
                // A certificate is dropped only if its UUID changed and at most one configuration
                // references it, meaning only the profile being replaced. Example: two profiles
                // share a CA, the count is 2, so the CA is kept.
                CertificateInfo2 existingCertificate = certificateStore.findByUuidAndKeystore(
                        previousProfileData.getCaCertificateUuid(), 0);
                if (existingCertificate != null && profileStore.countCertificateReferences(existingCertificate) <= 1) {
                    certificateStore.remove(existingCertificate);
                }
            }

            // remove an unused client certificate from the database
            if (previousProfileData.getUserCertificateUuid() != null
                    && !previousProfileData.getUserCertificateUuid().equals(wifiConfiguration.getUserCertificateUuid())) {
                CertificateInfo2 existingCertificate = certificateStore.findByUuidAndKeystore(
                        previousProfileData.getUserCertificateUuid(), 0);
                if (existingCertificate != null && profileStore.countCertificateReferences(existingCertificate) <= 1) {
                    certificateStore.remove(existingCertificate);
                }
            }
        }

        // add new certificates to the database
        if (wifiConfiguration.getCaCertificate() != null) {
            // The saved certificate's id is written back into the configuration, which the
            // caller stores next.
            wifiConfiguration.setCaCertificateId(certificateStore.save(wifiConfiguration.getCaCertificate()));
        }
        if (wifiConfiguration.getUserCertificate() != null) {
            wifiConfiguration.setUserCertificateId(certificateStore.save(wifiConfiguration.getUserCertificate()));
        }
    }

    /**
     * Installs a configuration profile.
     *
     * @param configuration the configuration UUID.
     * @param certificate   the certificate UUID.
     */
    private void installProfile(String configuration, String certificate)
            throws IOException,
            KeyStoreException,
            NoSuchAlgorithmException,
            UnrecoverableKeyException,
            CertificateException,
            ParserConfigurationException,
            SAXException {

        ConfigurationUpdateStore configStore = new ConfigurationUpdateStore(getApplicationContext());
        // A missing configuration returns without error, so the command is still acknowledged.
        ConfigurationUpdate configUpdate = configStore.getByUuid(configuration);

        // proceed if the configuration has been found
        if (configUpdate != null) {
            // The staged configuration is deleted in finally, whether installation succeeds or
            // throws.
            try {
                WifiConfigurationDao wifiConfigurationDao = new WifiConfigurationDao(getApplicationContext());

                // parse the WiFi configuration data
                WifiConfiguration2 wifiConfiguration = WifiConfiguration2.parseFromXml(configUpdate.getData());

                // check if a separate user certificate has been provided
                if (certificate != null) {
                    // load the certificate installation
                    CertificateInstallationStore certificateStore = new CertificateInstallationStore(getApplicationContext());
                    CertificateInstallation certificateInfo = certificateStore.getByUuid(certificate);

                    // The separate certificate's data is used only when the profile already has a
                    // user certificate. The staged certificate is deleted even when unused or not
                    // found.
                    if (certificateInfo != null) {
                        // replace the data of the user certificate
                        if (wifiConfiguration.getUserCertificate() != null) {
                            wifiConfiguration.getUserCertificate().setEncodedFile(certificateInfo.getData());
                            wifiConfiguration.setUserCertificateUuid(certificate);
                        }
                    }

                    // clean up the database
                    certificateStore.deleteByUuid(certificate);
                }

                // retrieve the corresponding profile from the database
                WifiConfiguration2 previousProfileData = wifiConfigurationDao.findByUuid(configuration, false);

                // use the previous WiFi network name, if available
                String ssid = (previousProfileData != null) ? previousProfileData.getSsid() : wifiConfiguration.getSsid();

                ConfigurationManager profileWriter = ConfigurationManager.create(getApplicationContext());
                // Any exception from this call skips the database writes below and is reported as
                // an error for the command.
                profileWriter.installWifiProfile(ssid, wifiConfiguration);

                // update the stored certificates while the replaced profile's row still counts
                removeReplacedProfiles(getApplicationContext(), wifiConfiguration, previousProfileData);

                // add the profile to the database
                wifiConfiguration.setStatus(0);
                // Reusing the stored database id turns the write into an update of the existing
                // row.
                if (previousProfileData != null) {
                    wifiConfiguration.setDatabaseId(previousProfileData.getDatabaseId());
                    wifiConfigurationDao.update2(wifiConfiguration);
                } else {
                    wifiConfigurationDao.insert(wifiConfiguration);
                }

                // The watchdog is scheduled only when fine-location permission is held.
                if (PermissionHelper.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    WifiWatchdogWorker.enqueueWatchdog(getApplicationContext(), wifiConfiguration.getSsid());
                }
            } finally {
                configStore.deleteByUuid(configuration);
            }
        }
    }

    /**
     * Creates the foreground information for this worker. With the location permission
     * the location service type is used, otherwise the system-exempted type on Android 14+.
     */
    @NonNull
    private ForegroundInfo createForegroundInfo() {

        Notification notification = NotificationHelper.buildServiceNotification(getApplicationContext(),
                getApplicationContext().getString(StringIds.serviceNotificationText));

        int sdkVersion = Build.VERSION.SDK_INT;
        // Android 10+ with location permission uses the location type. Android 14+ without it uses
        // system-exempted. Android 10 to 13 without permission, and anything older, get no type.
        // All variants use notification id 108.
        if (sdkVersion >= Build.VERSION_CODES.Q) {

            // check if the location permission has been granted
            boolean locationPermission = PermissionHelper.hasPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission) {
                return new ForegroundInfo(
                        108,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);

            } else if (sdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return new ForegroundInfo(
                        108,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            }
        }

        return new ForegroundInfo(
                108,
                notification);
    }

    /**
     * Enqueues a WiFi configuration worker.
     *
     * @param context       the application context.
     * @param delay         the delay time in milliseconds.
     * @param commandUuid   the command UUID.
     * @param configuration the configuration UUID.
     * @param command       the command type.
     */
    public static void enqueueWifiConfiguration(Context context, long delay, String commandUuid, String configuration, String command) {

        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> requestBuilder = new OneTimeWorkRequest.Builder(WifiConfigurationWorker.class);

        // A delay of 0 skips setting an initial delay.
        if (delay != 0) {
            requestBuilder.setInitialDelay(delay, TimeUnit.MILLISECONDS);
        }

        // pass the identifiers to the worker as input data
        Data inputData = new Data.Builder()
                .putString("commandUuid", commandUuid)
                .putString("configurationUuid", configuration)
                .putString("command", command)
                .build();

        // build the work-request-object with the input parameters
        requestBuilder.setInputData(inputData);

        // Installs and removals share the unique name "wifiConfigurationWorker" and the
        // APPEND_OR_REPLACE policy.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "wifiConfigurationWorker",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                requestBuilder.build());
    }

    /**
     * Finds the network ID of a previously configured network.
     *
     * @param wifiList      the list of previously configured networks.
     * @param wifiConfig    the configuration of the current network.
     * @return the network ID.
     */
    private int findNetworkId(List<WifiConfiguration> wifiList, WifiConfiguration2 wifiConfig) {

        // search for the matching network ID in the list of previously configured networks
        for (WifiConfiguration storedConfig : wifiList) {
            // WifiConfiguration.SSID holds UTF-8 names in double quotes, so "Office" is matched as
            // "\"Office\"". The first match wins.
            if (storedConfig.SSID.equals("\"" + wifiConfig.getSsid() + "\"")) {
                return storedConfig.networkId;
            }
        }

        // indicate that a matching network ID was not found
        return -1;
    }

    /**
     * Deletes a certificate.
     *
     * @param certificate the certificate to delete.
     */
    private void deleteCertificate(CertificateInfo2 certificate) {

        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(getApplicationContext());
        CertificateProvisioning certificateProvisioning = edm.getCertificateProvisioning();

        // search for the certificate in the keystore
        CertificateInfo certificateInfo = KnoxHelper.findCertificate(
                certificateProvisioning, 2, certificate.getIdentifier());
        if (certificateInfo != null) {
            certificateProvisioning.deleteCertificateFromKeystore(certificateInfo, 2);
        }
    }

    /**
     * Removes a configuration profile.
     *
     * @param configuration the configuration UUID.
     */
    @SuppressLint("MissingPermission")
    private void removeProfile(String configuration) throws Exception {

        Context context = getApplicationContext();

        WifiConfigurationDao wifiConfigurationDao = new WifiConfigurationDao(getApplicationContext());
        // A profile that is not found is treated as already removed, and the command is
        // acknowledged.
        WifiConfiguration2 wifiConfig = wifiConfigurationDao.findByUuid(configuration, true);

        if (wifiConfig != null) {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // With location permission all configured networks are searched. On Android 12+
            // without it, only networks this app added. Below Android 12 without it, the removal
            // fails with an error.
            if (PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // get all previously configured networks
                List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
                // find the current network
                int networkId = findNetworkId(wifiList, wifiConfig);
                // A network that is no longer configured is skipped, and its database entry is
                // still removed.
                if (networkId != -1) {
                    if (!wifiManager.removeNetwork(networkId)) {
                        throw new Exception("Unknown error");
                    }
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // get all networks configured by this app
                List<WifiConfiguration> wifiList = wifiManager.getCallerConfiguredNetworks();
                // find the current network
                int networkId = findNetworkId(wifiList, wifiConfig);
                if (networkId != -1) {
                    if (!wifiManager.removeNetwork(networkId)) {
                        throw new Exception("Unknown error");
                    }
                }

            } else {
                throw new Exception("Location permission is required to manage WiFi-configurations.");
            }

            boolean isKnoxSupported = DeviceInfo.isKnoxSupported();

            // The profile row is still in the database here, so a count of 1 means only this
            // profile uses the certificate. deleteById must stay last for this check to hold.
            ConfigurationStore configurationStore = new ConfigurationStore(context);

            // remove an unused client certificate from the database
            if (wifiConfig.getUserCertificate() != null) {
                // retrieve the certificate from the database
                CertificateInfo2 certificateInfo = wifiConfig.getUserCertificate();
                // verify whether the certificate is used by another configuration
                if (configurationStore.countCertificateReferences(certificateInfo) <= 1) {
                    // remove the certificate from the database
                    new InstalledCertificateStore(context).remove(certificateInfo);

                    // remove the certificate from the keystore on Knox-enabled devices
                    if (isKnoxSupported) {
                        // The keystore copy exists only on Knox devices; the database entry is
                        // removed on every device.
                        deleteCertificate(certificateInfo);
                    }
                }
            }

            // remove an unused CA certificate from the database
            if (wifiConfig.getCaCertificate() != null) {
                // retrieve the certificate from the database
                CertificateInfo2 certificateInfo = wifiConfig.getCaCertificate();
                // verify whether the certificate is used by another configuration
                if (configurationStore.countCertificateReferences(certificateInfo) <= 1) {
                    // remove the certificate from the database
                    new InstalledCertificateStore(context).remove(certificateInfo);

                    // remove the certificate from the keystore on Knox-enabled devices
                    if (isKnoxSupported) {
                        deleteCertificate(certificateInfo);
                    }
                }
            }

            // remove the profile from the database
            wifiConfigurationDao.deleteById(wifiConfig.getDatabaseId());
        }
    }

    @NonNull
    @Override
    public Worker.Result doWork() {

        Context context = getApplicationContext();

        // Requested before the waiting and sleeping below. The returned future is not awaited.
        setForegroundAsync(createForegroundInfo());

        // extract the command information
        String commandUuid = getInputData().getString("commandUuid");
        String configuration = getInputData().getString("configurationUuid");
        String command = getInputData().getString("command");
        String certificate = getInputData().getString("certificateUuid");

        try {
            // Missing identifiers end in the outer catch: the error is logged, the work fails, and
            // no command response is sent.
            if (commandUuid == null || configuration == null) {
                throw new IllegalArgumentException();
            }

            if (CommonUtils.waitForForeground(context)) {

                // wait a moment before accessing the WiFi service
                try {
                    // A fixed 2-second pause. An interrupt only shortens it.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // ignore this exception
                }

                WifiManager wifiManager = (WifiManager) context.getSystemService(
                        Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    // the WiFi service is not available
                    return Worker.Result.failure();
                }

                // reschedule the worker if WiFi is disabled on the device
                if (!wifiManager.isWifiEnabled()) {
                    // After enabling WiFi the work retries with the same input instead of running
                    // the command now.
                    wifiManager.setWifiEnabled(true);
                    return Result.retry();
                }

                try {
                    // install or remove the profile as necessary
                    if ("InstallProfile".equals(command)) {
                        installProfile(configuration, certificate);
                    } else if ("RemoveProfile".equals(command)) {
                        removeProfile(configuration);
                    }

                    reportAcknowledged(context, commandUuid, command);
                } catch (Exception e) {
                    String text = e.getMessage();
                    if (text == null) {
                        text = "Unknown error";
                    }
                    // Command errors are reported to the server, but the work still returns
                    // success, so the command is not rerun.
                    reportError(context, commandUuid, text);
                }

                // task has successfully completed so return the corresponding result
                return Result.success();
            } else {
                // This path sends an error response and also returns failure.
                reportError(context, commandUuid, "Failed to load WiFi service");
            }

        } catch (Exception e) {
            String logText = e.getMessage();
            if (logText == null) {
                logText = e.getClass().getSimpleName();
            }
            Log.e("wifiConfigurationWorker", logText);
        }

        // task has failed so return the corresponding result
        return Result.failure();
    }
}
