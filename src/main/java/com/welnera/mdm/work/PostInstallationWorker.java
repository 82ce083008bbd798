/*
 * Applies device policy to a package right after it is installed or updated, with queued requests
 * handled one package at a time. For Google Play services it can schedule FCM registration. A
 * first install also gets Exchange accounts, stored app restrictions, allow/block-list hiding or
 * shortcuts, and password-compliance hiding. On every run where this app is device or profile
 * owner, notification rules, permission grants and single-app lock-task mode are applied. Several
 * steps catch and log their own exceptions, so a failure there does not stop the later steps.
 */
package com.welnera.mdm.work;

import app.config.AppSettingsPolicyFactory;
import app.config.ConfigurationManager;
import app.config.DevicePolicyUtils;
import app.config.ExchangeConfigFactory;
import app.config.ExchangeConfigurator;
import app.config.HelperServiceProxy;
import app.config.MdmConfig;
import app.config.NotificationPolicy;
import app.config.NotificationPolicyFactory;

import app.config2.AppListStore;
import app.config2.AppManifest;
import app.config2.AppPackageConfig;
import app.config2.AppSettingsStore;
import app.config2.ConfigurationStore;
import app.config2.ExchangeAccount2;
import app.config2.ExchangeAccountStore;
import app.config2.ManagedAppStore;
import app.config2.PermissionProfile;
import app.config2.RestrictionsConfig;
import app.config2.SettingsProfile;

import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.common.NotificationSync;
import app.common.PolicyUtils;
import app.common.WorkScheduler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.ActivityOptions;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PostInstallationWorker extends Worker
{

	public PostInstallationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}


	/**
	 * The unique name with APPEND_OR_REPLACE makes each install event wait for the previous one,
	 * so back-to-back installs are handled in order. isUpdate decides whether the first-install
	 * steps run.
	 */
	public static void enqueue(Context context, String packageName, boolean update)
	{

		Data data = new Data.Builder()
				.putString("packageName", packageName)
				.putBoolean("isUpdate", update)
				.build();

		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PostInstallationWorker.class)
				.setInputData(data)
				.build();

		WorkManager.getInstance(context).enqueueUniqueWork("PostInstallationWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, request);

	}


	@NonNull
	@Override
	public Result doWork()
	{

		String packageName = super.getInputData().getString("packageName");
		boolean update = super.getInputData().getBoolean("isUpdate", false);

		// A missing package name still returns success, so such a request is dropped rather than
		// retried.
		if (packageName != null)
		{

			applyPackagePolicy(super.getApplicationContext(), packageName, update);

			// Notifications are re-synced after the policy is applied, but only if the sync is
			// already running; this worker never starts it.
			NotificationSync sync = NotificationSync.getInstance(super.getApplicationContext());
			if (sync.isRunning())
			{
				sync.syncNotifications();
			}

		}

		return Result.success();

	}


	/**
	 * The DevicePolicyManager fetched here is used by every later step. Owner status is checked
	 * separately for the first-install block and for the block that always runs.
	 */
	public void applyPackagePolicy(Context context, String packageName, boolean update)
	{

		DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);

		if ("com.google.android.gms".equals(packageName))
		{

			SharedPreferences preferences = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
			String token = preferences.getString("regId", null);
			int saveTokenMode = preferences.getInt("tokenType", 0);
			int state = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

			// FCM registration is scheduled when there is no stored token or the token type is 0,
			// and only while availability is SUCCESS.
			if ((token == null || saveTokenMode == 0) && state == ConnectionResult.SUCCESS)
			{
				WorkScheduler.scheduleFcmRegistration(context);
			}

		}

		// Everything in this block runs only for a fresh install; an update goes straight to the
		// owner-only section further down.
		if (!update)
		{

			if ("com.samsung.android.email.provider".equals(packageName) && DeviceInfo.isKnoxSupported())
			{

				try
				{

					ExchangeAccountStore store = new ExchangeAccountStore(context);
					List<ExchangeAccount2> items = store.getAll();

					// Stored Exchange accounts are pushed to the Samsung email provider when it is
					// installed. An exception on one account ends the loop for the rest and is
					// only logged.
					if (!items.isEmpty())
					{

						ExchangeConfigurator configurator = ExchangeConfigFactory.create(context);
						for (ExchangeAccount2 item : items)
						{
							configurator.addExchangeConfig(item);
						}

					}

				}
				catch (Exception ex)
				{

					String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
					Log.e("PostInstallationWorker", message);

				}

			}

			boolean isDeviceOrProfileOwner = DevicePolicyUtils.isDeviceOrProfileOwner(context, devicePolicyManager);
			// && binds tighter than ||, so this reads: owner, OR (Knox supported AND Knox API 20
			// or later).
			if (isDeviceOrProfileOwner || DeviceInfo.isKnoxSupported() && KnoxHelper.isApiAtLeast(20))
			{

				AppSettingsStore store = new AppSettingsStore(context);
				SettingsProfile profile = store.getByPackageName(packageName);

				// Restrictions are pushed only when a settings profile exists for the package and
				// its isEnabled returns false.
				if (profile != null && !profile.isEnabled())
				{

					try
					{

						AppSettingsPolicyFactory.createAppSettingsPolicy(context).setAppRestrictions(profile.getPackageName(), profile.toBundle());

					}
					catch (Exception ex)
					{

						String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
						Log.e("PostInstallationWorker", message);

					}

				}

			}

			if (isDeviceOrProfileOwner)
			{

				try
				{

					AppListStore listStore = new AppListStore(context);

					ManagedAppStore manifestStore = new ManagedAppStore(context);
					AppManifest appItem = manifestStore.getByPackageName(packageName);
					// Allow/block handling is skipped when the manifest has state 4; a package
					// without a manifest is still handled. If no restrictions config is stored,
					// nothing in this part acts.
					if (appItem == null || appItem.getState() != 4)
					{

						ComponentName deviceAdmin = PolicyAdminReceiver.getComponentName(context);

						ConfigurationStore store = new ConfigurationStore(context);
						RestrictionsConfig restrictions = store.getRestrictions();

						List<String> whiteList = listStore.getWhitelist();

						if (restrictions != null)
						{

							// With block-all on, a package outside the whitelist is added to the
							// blacklist and hidden. A whitelisted package may instead get a Knox
							// home shortcut.
							if (restrictions.isBlockAllApps())
							{

								if (!whiteList.contains(packageName))
								{

									// Add to blacklist
									listStore.addToBlacklist(packageName);
									devicePolicyManager.setApplicationHidden(deviceAdmin, packageName, true);

								}
								else
								{

									// Add a home shortcut through Knox
									if (appItem != null)
									{

										// The shortcut is added only when the manifest's install
										// status is 2 and Knox is supported.
										int appState = appItem.getInstallStatus();
										if (appState == 2 && DeviceInfo.isKnoxSupported())
										{

											EnterpriseDeviceManager deviceManager = EnterpriseDeviceManager.getInstance(context);
											ApplicationPolicy applicationPolicy = deviceManager.getApplicationPolicy();
											applicationPolicy.addHomeShortcut(packageName, null);

										}

									}

								}

							}
							else if (listStore.getBlacklist().contains(packageName))
							{

								// With block-all off, a package already on the blacklist is hidden
								// again after reinstall, and addToBlacklist is called for it once
								// more.
								listStore.addToBlacklist(packageName);
								devicePolicyManager.setApplicationHidden(deviceAdmin, packageName, true);

							}
							else
							{

								// Add a home shortcut through Knox
								if (appItem != null)
								{

									int appState = appItem.getInstallStatus();
									if (appState == 2 && DeviceInfo.isKnoxSupported())
									{

										EnterpriseDeviceManager deviceManager = EnterpriseDeviceManager.getInstance(context);
										ApplicationPolicy applicationPolicy = deviceManager.getApplicationPolicy();
										applicationPolicy.addHomeShortcut(packageName, null);

									}

								}

							}

						}

					}

					// This check runs whatever the manifest state above. While the password is not
					// compliant, any package not on the blacklist is hidden and its name is
					// recorded in the hiddenApps preference set.
					boolean compliant = PolicyUtils.isPasswordCompliant(context, devicePolicyManager);
					if (!compliant && !listStore.getBlacklist().contains(packageName))
					{

						ComponentName deviceAdmin = PolicyAdminReceiver.getComponentName(context);
						devicePolicyManager.setApplicationHidden(deviceAdmin, packageName, true);

						SharedPreferences prefs = context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
						// The set returned by getStringSet must not be modified, so it is copied
						// before the package is added, and the new set is written back.
						Set<String> sharedPref = prefs.getStringSet("hiddenApps", new HashSet<String>());
						Set<String> hiddenApps = new HashSet<>(sharedPref);

						hiddenApps.add(packageName);
						prefs.edit().putStringSet("hiddenApps", hiddenApps).apply();

					}

				}
				catch (Exception ex)
				{

					String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
					Log.e("PostInstallationWorker", message);

				}

			}

			// Installing the helper package triggers a status SMS through HelperServiceProxy.
			if ("com.welnera.mdm.helper".equals(packageName))
			{
				HelperServiceProxy.sendStatusSms(context);
			}

		}

		// Runs for installs and updates alike, so notification rules, permission grants and
		// single-app mode are re-applied whenever the package changes.
		if (DevicePolicyUtils.isDeviceOrProfileOwner(context, devicePolicyManager))
		{

			ConfigurationStore store = new ConfigurationStore(context);

			// Handling of notifications
			if (Build.VERSION.SDK_INT >= 33)
			{

				MdmConfig notificationSetting = store.getAppNotification();
				if (notificationSetting != null)
				{

					try
					{

						NotificationPolicy notificationPolicy = NotificationPolicyFactory.createNotificationPolicy(context);

						List<String> disabled = notificationSetting.getDisabledPackages();

						// The disabled list is checked first, so a package that appears in both
						// lists has its notifications denied.
						if (disabled.contains(packageName))
						{

							List<String> block = new ArrayList<>(Collections.singletonList(packageName));
							notificationPolicy.denyNotifications(block);

						}

						else if (notificationSetting.getEnabledPackages().contains(packageName))
						{

							List<String> allow = new ArrayList<>(Collections.singletonList(packageName));
							notificationPolicy.allowNotifications(allow);

						}

					}
					catch (Exception ex)
					{

						String errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
						Log.e("PostInstallationWorker", errorMessage);

					}

				}

			}

			PermissionProfile grantItem = store.getAppPermissionsByPackage(packageName);
			if (grantItem != null)
			{

				ConfigurationManager manager = ConfigurationManager.create(context);

				try
				{
					// A NameNotFoundException is swallowed and does not change the work result.
					manager.applyPermissionGrants(devicePolicyManager, grantItem);
				}
				catch (PackageManager.NameNotFoundException ex)
				{
				}

			}

			if (Build.VERSION.SDK_INT >= 28)
			{

				// Single application mode
				AppPackageConfig singleApp = store.getSingleAppConfig();
				if (singleApp != null && packageName.equals(singleApp.getPackageName()))
				{

					ComponentName deviceAdmin = PolicyAdminReceiver.getComponentName(context);
					// The lock-task allowlist is replaced by just this package, and it is set
					// before the launch because lock task mode starts only for allowlisted
					// packages.
					devicePolicyManager.setLockTaskPackages(deviceAdmin, new String[]{singleApp.getPackageName()});

					// Run the application and activate lock task mode
					ActivityOptions options = ActivityOptions.makeBasic();
					options.setLockTaskEnabled(true);

					// If the package has no launch intent, the allowlist is still set but nothing
					// is started.
					Intent singleApplicationIntent = context.getPackageManager().getLaunchIntentForPackage(singleApp.getPackageName());
					if (singleApplicationIntent != null)
					{
						context.startActivity(singleApplicationIntent, options.toBundle());
					}

				}

			}

		}

	}

}
