/*
 * Installs a certificate described by a stored configuration update and reports the outcome as a
 * command response. It loads the update by configurationUuid and parses the certificate. Data from
 * a pending installation, when present, replaces the encoded file. The certificate is installed
 * through the certificate policy. On success the stored certificate configuration is replaced, the
 * certificate is recorded and an Acknowledged response is queued. Once processing starts, the
 * pending installation named by certificateUuid is deleted whatever the outcome.
 */
package com.welnera.mdm.work;

import app.config.CertificatePolicyFactory;

import app.config2.CertificateConfiguration;
import app.config2.CertificateInfo2;
import app.config2.CertificateInstallation;
import app.config2.CertificateInstallationStore;
import app.config2.ConfigurationStore;
import app.config2.ConfigurationUpdate;
import app.config2.ConfigurationUpdateStore;
import app.config2.InstalledCertificateStore;

import android.content.Context;
import android.util.Base64;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class CertificateConfigurationWorker extends Worker {

    public CertificateConfigurationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        String configurationUuid = getInputData().getString("configurationUuid");
        String certificateUuid = getInputData().getString("certificateUuid");
        String commandUuid = getInputData().getString("commandUuid");

        // Without configurationUuid or commandUuid, the worker returns failure and no response is
        // sent.
        if (configurationUuid != null && commandUuid != null) {
            CertificateInstallationStore certDb = new CertificateInstallationStore(getApplicationContext());

            try {
                ConfigurationUpdateStore updateDb = new ConfigurationUpdateStore(getApplicationContext());
                ConfigurationUpdate configurationUpdate = updateDb.getByUuid(configurationUuid);
                // A missing update record, or an install call that returns false, ends in failure
                // with no response sent.
                if (configurationUpdate != null) {
                    String data = configurationUpdate.getData();
                    CertificateConfiguration certConfiguration = CertificateConfiguration.parse(data);
                    CertificateInfo2 certificate = certConfiguration.getCertificate();
                    if (certificate != null) {
                        certificate.setKeystore(1);
                        if (certificateUuid != null) {
                            CertificateInstallation certInstallation = certDb.getByUuid(certificateUuid);
                            // Pending installation data, when found, overrides the file embedded
                            // in the configuration.
                            if (certInstallation != null) {
                                certificate.setEncodedFile(certInstallation.getData());
                            }
                        }

                        // Invalid Base64 or a missing encoded file throws here, and the catch
                        // below turns that into an Error response.
                        byte[] certData = android.util.Base64.decode(certificate.getEncodedFile(), Base64.DEFAULT);
                        String alias = certificate.getIdentifier();
                        String password = certificate.getPassword();
                        if (CertificatePolicyFactory.createCertificatePolicy(getApplicationContext())
                                .installCertificate(0, certData, alias, password)) {
                            // Save certificate
                            ConfigurationStore configDb = new ConfigurationStore(getApplicationContext());
                            // Any certificate stored for this configuration uuid is removed before
                            // the parsed configuration is inserted.
                            configDb.deleteCertificate(configurationUuid);
                            configDb.insertCertificate(certConfiguration);

                            InstalledCertificateStore installedCertDb = new InstalledCertificateStore(getApplicationContext());
                            installedCertDb.save(certificate);

                            CommandResponseWorker.enqueue(getApplicationContext(), commandUuid, "InstallProfile",
                                    "Acknowledged", null);

                            return Result.success();
                        }
                    } else {
                        throw new Exception("Certificate is missing in configuration");
                    }
                }
            } catch (Exception e) {
                // Error responses carry no request type. They fall back to "Unknown error" when
                // the exception has no message.
                CommandResponseWorker.enqueue(getApplicationContext(), commandUuid, null, "Error",
                        e.getMessage() != null ? e.getMessage() : "Unknown error");
            } finally {
                // Also runs after the success return, so pending data is cleared on every outcome.
                if (certificateUuid != null) {
                    certDb.deleteByUuid(certificateUuid);
                }
            }
        }

        // Also returned after an Error response has been queued.
        return Result.failure();
    }
}
