package com.welnera.mdm.work;

import app.resources.StringIds;

import app.config.CertificateProfile;

import app.config2.CertificateInstallation;
import app.config2.CertificateInstallationStore;

import app.common.NotificationHelper;
import app.common.PermissionHelper;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import org.jscep.client.Client;
import org.jscep.client.EnrollmentResponse;
import org.jscep.client.verification.CertificateVerifier;
import org.jscep.client.verification.OptimisticCertificateVerifier;
import org.jscep.transaction.TransactionId;

public class ScepServiceWorker extends Worker
{
    public ScepServiceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    public static void enqueueWithWifiConfig(Context context, CertificateProfile profile)
    {
        OneTimeWorkRequest scepRequest = new OneTimeWorkRequest.Builder(ScepServiceWorker.class).setInputData(new Data.Builder().putAll(profile.toData()).build()).build();
        OneTimeWorkRequest wifiRequest = new OneTimeWorkRequest.Builder(WifiConfigurationWorker.class).build();
        WorkManager.getInstance(context).beginUniqueWork("scepCertificateWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, scepRequest).then(wifiRequest).enqueue();
    }

    public static void enqueueWithCertificateConfig(Context context, CertificateProfile profile)
    {
        OneTimeWorkRequest scepRequest = new OneTimeWorkRequest.Builder(ScepServiceWorker.class).setInputData(new Data.Builder().putAll(profile.toData()).build()).build();
        OneTimeWorkRequest certificateRequest = new OneTimeWorkRequest.Builder(CertificateConfigurationWorker.class).build();
        WorkManager.getInstance(context).beginUniqueWork("scepCertificateWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, scepRequest).then(certificateRequest).enqueue();
    }

    private void sendErrorResponse(String commandUuid, String errorMessage)
    {
        CommandResponseWorker.enqueue(getApplicationContext(), commandUuid, null, "Error", errorMessage);
    }

    private void sleepSeconds(long seconds)
    {
        try
        {
            Thread.sleep(seconds * 1000L);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private ForegroundInfo createForegroundInfo()
    {
        Notification notification = NotificationHelper.buildServiceNotification(getApplicationContext(), getApplicationContext().getString(StringIds.scep_service_notification));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if(PermissionHelper.hasPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))
            {
                return new ForegroundInfo(107, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            {
                return new ForegroundInfo(107, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            }
        }
        return new ForegroundInfo(107, notification);
    }

    private String buildPkcs12(CertificateProfile profile, Certificate cert, PrivateKey key) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
    {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry(profile.getIdentifier(), key, profile.getPassword().toCharArray(), new Certificate[] { cert });

        try (ByteArrayOutputStream buf = new ByteArrayOutputStream())
        {
            keyStore.store(buf, profile.getPassword().toCharArray());
            return Base64.encodeToString(buf.toByteArray(), Base64.DEFAULT);
        }
    }

    // Short-lived self-signed certificate that identifies the device in the SCEP exchange
    private X509Certificate createCertificate(X500Principal subjectX500, KeyPair keyPair) throws OperatorCreationException, CertificateException
    {
        BigInteger serial = BigInteger.ONE;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        Date notbefore = cal.getTime();
        cal.add(Calendar.DATE, 2);
        Date notafter = cal.getTime();

        JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(subjectX500, serial, notbefore, notafter, subjectX500, keyPair.getPublic()).build(contentSignerBuilder.build(keyPair.getPrivate()));
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        return converter.getCertificate(holder);
    }

    private Certificate firstCertificate(CertStore certStore) throws CertStoreException
    {
        Collection<? extends Certificate> certs = certStore.getCertificates(null);
        Iterator<? extends Certificate> it = certs.iterator();
        if(it.hasNext())
        {
            return it.next();
        }
        return null;
    }

    private CertificateVerifier createCertificateValidator(CertificateProfile profile)
    {
        if(!TextUtils.isEmpty(profile.getThumbprint()))
        {
            return new DigestCertificateValidator(Base64.decode(profile.getThumbprint(), Base64.DEFAULT));
        }
        return new OptimisticCertificateVerifier();
    }

    // Accepts the CA certificate when its SHA-1 or MD5 digest matches the configured thumbprint
    private static class DigestCertificateValidator implements CertificateVerifier
    {
        private final byte[] expectedDigest;

        DigestCertificateValidator(byte[] expectedDigest)
        {
            this.expectedDigest = expectedDigest;
        }

        @Override
        public boolean verify(X509Certificate certificate)
        {
            try
            {
                certificate.checkValidity();
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] digest = md.digest(certificate.getEncoded());
                if(Arrays.equals(expectedDigest, digest))
                {
                    return true;
                }
                md = MessageDigest.getInstance("MD5");
                digest = md.digest(certificate.getEncoded());
                if(Arrays.equals(expectedDigest, digest))
                {
                    return true;
                }
                return false;
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    private String enrollCertificate(CertificateProfile profile) throws Exception
    {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(profile.getKeyType());
        keyGen.initialize(profile.getKeySize());
        KeyPair keyPair = keyGen.genKeyPair();
        Certificate cert = requestCertificate(profile, keyPair);
        if(cert != null)
        {
            String data = buildPkcs12(profile, cert, keyPair.getPrivate());
            CertificateInstallationStore store = new CertificateInstallationStore(getApplicationContext());
            CertificateInstallation ci = new CertificateInstallation();
            ci.setUuid(profile.getUuid());
            ci.setIdentifier(profile.getIdentifier());
            ci.setData(data);
            ci.setPassword(profile.getPassword());
            store.save(ci);
            return ci.getUuid();
        }
        return null;
    }

    private Certificate requestCertificate(CertificateProfile profile, KeyPair keyPair) throws Exception
    {
        Security.addProvider(new BouncyCastleProvider());

        URL url = new URL(profile.getUrl());
        Client client = new Client(url, createCertificateValidator(profile));

        X500Principal subjectX500 = new X500Principal(profile.getSubject());
        X509Certificate tempCert = createCertificate(subjectX500, keyPair);

        PKCS10CertificationRequestBuilder certRequestBuilder = new JcaPKCS10CertificationRequestBuilder(subjectX500, keyPair.getPublic());
        DERPrintableString challengePassword = new DERPrintableString(profile.getPassword());
        certRequestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, challengePassword);

        final ExtensionsGenerator generator = new ExtensionsGenerator();
        int keyUsage = 0;

        if(1 == (profile.getKeyUsage() & 1))
        {
            keyUsage |= KeyUsage.digitalSignature;
        }
        if(4 == (profile.getKeyUsage() & 4))
        {
            keyUsage |= KeyUsage.keyEncipherment;
        }

        if(keyUsage != 0)
        {
            generator.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }

        Map<String, String> certificateAltNames = profile.getSubjectAltNames();
        List<GeneralName> altNames = new ArrayList<GeneralName>();
        if(certificateAltNames.get("ntPrincipalName") != null)
        {
            ASN1EncodableVector newCertAltUpn = new ASN1EncodableVector();
            newCertAltUpn.add(new ASN1ObjectIdentifier("1.3.6.1.4.1.311.20.2.3"));
            newCertAltUpn.add(new DERTaggedObject(true, 0, new DERUTF8String(certificateAltNames.get("ntPrincipalName"))));
            altNames.add(new GeneralName(GeneralName.otherName, new DERSequence(newCertAltUpn)));
        }

        if(certificateAltNames.get("rfc822Name") != null)
        {
            altNames.add(new GeneralName(GeneralName.rfc822Name, certificateAltNames.get("rfc822Name")));
        }
        else if(certificateAltNames.get("dNSName") != null)
        {
            altNames.add(new GeneralName(GeneralName.dNSName, certificateAltNames.get("dNSName")));
        }
        else if(certificateAltNames.get("uniformResourceIdentifier") != null)
        {
            altNames.add(new GeneralName(GeneralName.uniformResourceIdentifier, certificateAltNames.get("uniformResourceIdentifier")));
        }

        if(!altNames.isEmpty())
        {
            GeneralName[] gns = altNames.toArray(new GeneralName[0]);
            generator.addExtension(Extension.subjectAlternativeName, true, new GeneralNames(gns));
        }
        if(!generator.isEmpty())
        {
            certRequestBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, generator.generate());
        }

        ContentSigner csrSigner = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        org.bouncycastle.pkcs.PKCS10CertificationRequest csr = certRequestBuilder.build(csrSigner);
        EnrollmentResponse response = client.enrol(tempCert, keyPair.getPrivate(), csr, profile.getProfileName());
        if(isStopped()) return null;
        if(response.isSuccess())
        {
            return firstCertificate(response.getCertStore());
        }
        else if(response.isPending())
        {
            TransactionId transactionId = response.getTransactionId();
            int pollNumber = 0;
            for(;;)
            {
                if(pollNumber > 0)
                {
                    sleepSeconds(profile.getRetryDelay());
                }
                response = client.poll(tempCert, keyPair.getPrivate(), subjectX500, transactionId, profile.getProfileName());
                ++pollNumber;
                if(isStopped() || Thread.currentThread().isInterrupted()) return null;
                if((response.isPending() == false) ||
                        (pollNumber >= profile.getRetries()))
                {
                    break;
                }
            }
            if(isStopped()) return null;
            if(response.isSuccess())
            {
                return firstCertificate(response.getCertStore());
            }
            else if(response.isFailure())
            {
                throw new Exception(response.getFailInfo().toString());
            }
            else
            {
                throw new Exception("Server is not responding");
            }
        }
        else
        {
            throw new Exception(response.getFailInfo().toString());
        }
    }

    @NonNull
    @Override
    public Result doWork()
    {
        setForegroundAsync(createForegroundInfo());
        CertificateProfile profile = CertificateProfile.fromData(getInputData());

        if(profile.getConfigurationUuid() != null && profile.getCommandUuid() != null)
        {
            try
            {
                String certificateUuid = enrollCertificate(profile);
                if(certificateUuid != null)
                {
                    Data data = new Data.Builder()
                            .putString("commandUuid", profile.getCommandUuid())
                            .putString("configurationUuid", profile.getConfigurationUuid())
                            .putString("certificateUuid", certificateUuid)
                            .putString("command", "InstallProfile")
                            .build();
                    return Result.success(data);
                }
            }
            catch (Exception e)
            {
                String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                sendErrorResponse(profile.getCommandUuid(), msg);
                Log.e("ScepService", msg);
            }
        }
        return Result.failure();
    }
}
