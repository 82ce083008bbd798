/*
 * Installs and removes credentials through DevicePolicyManager on behalf of this app's admin
 * component; the constructor resolves the component and the manager once. installCertificate
 * unpacks a PKCS#12 blob and installs the key pair found under its first alias. The other methods
 * forward raw certificate bytes or a key alias to the matching manager call.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.welnera.mdm.lib.PolicyAdminReceiver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

public class CertificateInstaller implements CertificatePolicy {

	private final DevicePolicyManager devicePolicyManager;
	private final ComponentName adminComponent;

	public CertificateInstaller(Context context)
	{
		this.devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);
		this.adminComponent = PolicyAdminReceiver.getComponentName(context);
	}

	/**
	 * Returns the first alias the keystore enumerates, or null when it holds none. When there are
	 * several entries, only this one is ever installed.
	 */
	private String takeFirst(KeyStore keyStoreInstance) throws KeyStoreException
	{
		List<String> aliases = Collections.list(keyStoreInstance.aliases());
		if (!aliases.isEmpty()) {
			return aliases.get(0);
		}
		return null;
	}

	@Override
	public boolean installCertificate(int policyID, byte[] certificateData, String password, String certPassword) throws Exception
	{
		boolean result = false;
		String alias = null;

		// Below API 24 the method always throws. On 24 and up it returns false only when the
		// keystore has no alias, and it throws if that alias lacks a private key or a certificate.
		if (Build.VERSION.SDK_INT >= 24) {
			// Parse PKCS#12
			KeyStore keyStoreInstance = KeyStore.getInstance("PKCS12");
			InputStream stream = new ByteArrayInputStream(certificateData);
			// certPassword unlocks both the container and the key entry, so a null value fails
			// here with a NullPointerException.
			keyStoreInstance.load(stream, certPassword.toCharArray());

			// Take first
			alias = takeFirst(keyStoreInstance);
			if (alias != null)
			{
				PrivateKey privateKey = (PrivateKey) keyStoreInstance.getKey(alias, certPassword.toCharArray());
				if (privateKey != null) {
					X509Certificate certificateChain = (X509Certificate) keyStoreInstance.getCertificate(alias);
					if (certificateChain != null)
					{
						// The password argument is passed as the alias under which the system
						// stores the key pair.
						return devicePolicyManager.installKeyPair(adminComponent, privateKey, certificateChain, password);
					}
					else {
						throw new Exception("Failed to extract certificate with alias: " + alias);
					}
				}
				else {
					throw new Exception("Failed to extract private key with alias: " + alias);
				}
			}
		} else {
			throw new Exception("Android 7.0 is required for certificate installations");
		}

		return result;
	}

	@Override
	public void removeCertificate(byte[] policyVersionByteArray)
	{
		devicePolicyManager.uninstallCaCert(adminComponent, policyVersionByteArray);
	}

	@Override
	public boolean hasCertificate(byte[] certificateData)
	{
		// Returns the result of installing certificateData as a CA certificate for the admin
		// component.
		return devicePolicyManager.installCaCert(adminComponent, certificateData);
	}

	@Override
	public void setCertificateState(int policyID, String key)
	{
		// Removes the key pair stored under the alias key, and does nothing below API 24.
		if (Build.VERSION.SDK_INT >= 24) {
			devicePolicyManager.removeKeyPair(adminComponent, key);
		}
	}
}
