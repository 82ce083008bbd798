/*
 * Installs and uninstalls packages through the Knox ApplicationPolicy, first lifting any
 * per-package install or uninstall block. Both operations return 0 on success and 1 on failure. A
 * SecurityException schedules an immediate check through KnoxHelper instead of propagating.
 */
package app.config;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import app.common.CommonUtils;
import app.common.KnoxHelper;

public class SamsungAppInstaller extends LostModeController {

	private final Context context;
	private final EnterpriseDeviceManager enterpriseManager;

	public SamsungAppInstaller(Context context)
	{
		this.context = context;
		this.enterpriseManager = EnterpriseDeviceManager.getInstance(context);
	}

	@Override
	public int installApp(String packageName, String filePath)
	{
		try
		{
			ApplicationPolicy appPolicy = enterpriseManager.getApplicationPolicy();
			// Installation is enabled for this package first. An already installed package is then
			// updated from filePath; otherwise it is installed fresh.
			appPolicy.setApplicationInstallationEnabled(packageName);
			// If installed update it otherwise fresh install
			if (CommonUtils.isPackageInstalled(context, packageName))
			{
				if (appPolicy.updateApplication(filePath)) {
					return 0;
				}
			}
			else
			{
				if (appPolicy.installApplication(filePath, false)) {
					return 0;
				}
			}
		} catch (SecurityException e) {
			KnoxHelper.scheduleImmediateKpeCheck(context);
		}
		return 1;
	}

	@Override
	public boolean isActive()
	{
		// Always reports this installer as active.
		return true;
	}

	@Override
	public int uninstallApp(String packageName)
	{
		try {
			ApplicationPolicy appPolicy = enterpriseManager.getApplicationPolicy();
			// Uninstallation is enabled for this package before it is removed.
			appPolicy.setApplicationUninstallationEnabled(packageName);
			if (appPolicy.uninstallApplication(packageName, false)) {
				return 0;
			}
		} catch (SecurityException e) {
			KnoxHelper.scheduleImmediateKpeCheck(context);
		}
		return 1;
	}
}
