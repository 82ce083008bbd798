/*
 * Runs install, uninstall, configuration-install and app-status requests against the registration
 * server as background work that starts only once the device has a network connection. Static
 * helpers put an action string and its arguments into the work input and queue them on one unique
 * chain. doWork reads the action back and dispatches to the matching private method. After the
 * server answers, the install and uninstall paths update the local manifest or shortcut records
 * and broadcast a local package-installation-status change. An exception from a handler becomes a
 * failed result that carries its message and the action.
 */
package com.welnera.mdm.work;

import app.config.AppConfig;

import app.config2.AppManifest;
import app.config2.ManagedAppStore;
import app.config2.MdmDatabaseHelper;
import app.config2.OptionalConfigurationStore;
import app.config2.ConfigurationStore;
import app.config2.WebClipConfig;

import app.common.CommonUtils;
import app.common.DeviceInfo;

import app.resources.StringIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.network.HttpClient;
import app.network.HttpResponse;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.util.UUID;

public class OptionalConfigurationWorker extends Worker
{

	/**
	 * Every public enqueue helper funnels here and passes null for the input keys its action does
	 * not use. The returned id lets a caller observe that particular request, including the
	 * failure output that doWork builds.
	 */
	private static UUID enqueueWork(Context context, String action, String uuid, String packageName, String appStatus)
	{

		Data data = new Data.Builder()
				.putString("action", action)
				.putString("packageName", packageName)
				.putString("uuid", uuid)
				.putString("appStatus", appStatus)
				.build();

		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OptionalConfigurationWorker.class)
				.setInputData(data)
				.setConstraints(constraints)
				.build();

		// All requests share one unique name. With APPEND_OR_REPLACE, each new request waits
		// behind the ones already queued, so server calls run one at a time in call order. If an
		// earlier request has already failed or been cancelled, the new request starts a fresh
		// chain instead of inheriting that failure.
		WorkManager.getInstance(context).enqueueUniqueWork("OptionalConfigurationWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, request);

		return request.getId();

	}


	/**
	 * Queues a status report for packageName, which doWork hands to reportStatus. Unlike the other
	 * helpers, this one returns no work id.
	 */
	public static void sendAppStatus(Context context, String packageName, String appStatus)
	{

		Intent broadcastIntent = new Intent("com.welnera.mdm.SEND_APP_STATUS");
		broadcastIntent.putExtra("packageName", packageName);
		broadcastIntent.putExtra("appStatus", appStatus);

		enqueueWork(context, "com.welnera.mdm.SEND_APP_STATUS", null, packageName, appStatus);

	}


	/**
	 * Only the package name is queued, so the app's configuration is looked up in the local store
	 * when the work runs, not at enqueue time.
	 */
	public static UUID enqueueInstallApp(Context context, String packageName)
	{

		return enqueueWork(context, "com.welnera.mdm.INSTALL_APP", null, packageName, null);

	}


	public static UUID enqueueUninstallApp(Context context, String packageName)
	{

		return enqueueWork(context, "com.welnera.mdm.UNINSTALL_APP", null, packageName, null);

	}


	/**
	 * The uuid is the configuration's key in the local store; packageName and appStatus stay null.
	 */
	public static UUID enqueueInstallConfiguration(Context context, String uuid)
	{

		return enqueueWork(context, "com.welnera.mdm.INSTALL_CONFIGURATION", uuid, null, null);

	}


	public OptionalConfigurationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}


	/**
	 * A package with no stored configuration is ignored, and the work succeeds. Otherwise the
	 * server is asked to uninstall by the configuration's uuid, and the outcome is recorded on the
	 * matching manifest. HTTP 200 sets state 7 and sends a change broadcast; any other status sets
	 * state 5 and throws.
	 */
	private void uninstallApp(String packageName) throws Exception
	{

		Context context = getApplicationContext();
		OptionalConfigurationStore optionalStore = MdmDatabaseHelper.getInstance(getApplicationContext()).getDelegate();
		ManagedAppStore manifestStore = new ManagedAppStore(context);

		AppConfig item = optionalStore.getByIdentifier(packageName);
		if (item != null)
		{

			HttpClient client = new HttpClient(CommonUtils.getRegistrationUrl(context));
			HttpResponse response = client.requestUninstall(DeviceInfo.getDeviceId(context), item.uuid);

			// The manifest is looked up only after the server call. A package that has a
			// configuration but no manifest has therefore already had its uninstall requested when
			// the "not a managed app" exception is thrown.
			AppManifest manifest = manifestStore.getByPackageName(packageName);
			if (manifest != null)
			{

				if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
				{

					manifest.setState(7);
					manifestStore.update(manifest);

					LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
					Intent notifyChangeIntent = new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS");
					broadcaster.sendBroadcast(notifyChangeIntent);

				}
				else
				{

					manifest.setState(5);
					manifestStore.update(manifest);

					// The manifest is saved before throwing, so state 5 persists even though the
					// work ends as failed.
					throw new Exception("Server response code: " + response.getStatusCode());

				}

			}
			else
			{

				throw new Exception(item.name + " is not a managed app");

			}

		}

	}


	/**
	 * A uuid with no stored configuration is silently skipped. On HTTP 200 the configuration is
	 * recorded as a shortcut in ConfigurationStore and the UI is notified. Any other status throws
	 * the localized install-failed message.
	 */
	private void installConfiguration(String uuid) throws Exception
	{

		AppConfig item = MdmDatabaseHelper.getInstance(getApplicationContext()).getDelegate().getByUuid(uuid);
		if (item == null)
		{
			return;
		}

		Context context = getApplicationContext();

		HttpClient client = new HttpClient(CommonUtils.getRegistrationUrl(context));
		String deviceId = DeviceInfo.getDeviceId(context);
		HttpResponse response = client.requestInstall(deviceId, item.uuid);

		if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
		{

			ConfigurationStore store = new ConfigurationStore(this.getApplicationContext());

			WebClipConfig shortcut = store.getShortcutByUuid(item.uuid);

			// An existing shortcut only has its order changed to 6. Otherwise a new optional
			// shortcut is created, with order 6, labelled with the configuration uuid and named
			// after the configuration.
			if (shortcut != null)
			{

				shortcut.setOrder(6);
				store.updateShortcut(shortcut);

			}
			else
			{

				WebClipConfig configItem = new WebClipConfig();
				configItem.setOptional(true);
				configItem.setOrder(6);
				configItem.setLabel(item.uuid);
				configItem.setName(item.name);
				store.insertShortcut(configItem);

			}

			// Notify the UI that there is a change in the database
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
			Intent notifyChangeIntent = new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS");
			broadcaster.sendBroadcast(notifyChangeIntent);

		}
		else
		{

			throw new Exception(getApplicationContext().getString(StringIds.messageConfigurationInstallFailed));

		}

	}


	/**
	 * Looks up the configuration by package name; if none is found, nothing happens. It then
	 * requests installation by the configuration's uuid. On HTTP 200 it re-enables an existing
	 * manifest with state 6 or inserts a new one. Failure statuses become exceptions with
	 * localized messages, so the user-facing text reaches the work output.
	 */
	private void installApp(String packageName) throws Exception
	{

		AppConfig item = MdmDatabaseHelper.getInstance(getApplicationContext()).getDelegate().getByIdentifier(packageName);
		if (item == null)
		{
			return;
		}

		Context context = getApplicationContext();

		HttpClient client = new HttpClient(CommonUtils.getRegistrationUrl(context));
		String deviceId = DeviceInfo.getDeviceId(context);
		HttpResponse response = client.requestInstall(deviceId, item.uuid);

		if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
		{

			ManagedAppStore manifestStore = new ManagedAppStore(getApplicationContext());

			AppManifest manifest = manifestStore.getByPackageName(item.identifier);

			// Category is set on item before branching, so it is already in place when applyTo
			// fills a new manifest. Nothing here writes item itself back to its store.
			item.category = 6;

			if (manifest != null)
			{

				manifest.setEnabled(true);
				manifest.setState(6);
				manifestStore.update(manifest);

			}
			else
			{

				manifest = new AppManifest();
				item.applyTo(manifest);
				manifestStore.insert(manifest);

			}

			// Notify the UI that there is a change in the database
			LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
			Intent notifyChangeIntent = new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS");
			broadcaster.sendBroadcast(notifyChangeIntent);

		}
		else if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND)
		{

			// A 404 gets the generic install-failed message. Other non-200 statuses are told apart
			// only by the server's error string.
			String message = context.getString(StringIds.messageAppInstallFailed);
			throw new Exception(message);

		}
		else
		{

			String responseError = response.getError();
			String message = null;

			// Only the exact error NOT_APPROVED_ERROR selects the not-approved message; a null or
			// any other error falls back to install-failed.
			if ("NOT_APPROVED_ERROR".equals(responseError))
			{

				message = context.getString(StringIds.messageAppNotApproved);

			}
			else
			{
				message = context.getString(StringIds.messageAppInstallFailed);
			}

			throw new Exception(message);

		}

	}


	/**
	 * A non-200 answer is only logged, so a status report fails the work only if the HTTP call
	 * itself throws.
	 */
	private void reportStatus(String packageName, String appStatus)
	{

		HttpClient client = new HttpClient(CommonUtils.getRegistrationUrl(getApplicationContext()));
		String deviceId = DeviceInfo.getDeviceId(getApplicationContext());
		HttpResponse response = client.reportStatus(deviceId, packageName, appStatus);

		if (response.getStatusCode() != HttpURLConnection.HTTP_OK)
		{

			Log.w("OptionalConfigService", "Server returned: " + response.getStatusCode());

		}

	}


	/**
	 * An unknown action, or a request missing its required key, does nothing and returns success.
	 * An exception from a handler returns failure. Its output holds the exception message under
	 * OperationMessage and also the action, so whoever watches the work id can tell what failed
	 * and why.
	 */
	@NonNull
	@Override
	public Result doWork()
	{

		String action = getInputData().getString("action");

		try
		{

			if ("com.welnera.mdm.INSTALL_APP".equals(action))
			{

				String packageName = getInputData().getString("packageName");
				if (packageName != null)
				{
					this.installApp(packageName);
				}

			}
			else if ("com.welnera.mdm.UNINSTALL_APP".equals(action))
			{

				String packageName = getInputData().getString("packageName");
				if (packageName != null)
				{
					this.uninstallApp(packageName);
				}

			}
			else if ("com.welnera.mdm.SEND_APP_STATUS".equals(action))
			{

				String packageName = getInputData().getString("packageName");
				String appStatus = getInputData().getString("appStatus");
				if (packageName != null && appStatus != null)
				{
					this.reportStatus(packageName, appStatus);
				}

			}
			else if ("com.welnera.mdm.INSTALL_CONFIGURATION".equals(action))
			{

				String uuid = getInputData().getString("uuid");
				if (uuid != null)
				{
					this.installConfiguration(uuid);
				}

			}

		}
		catch (Exception ex)
		{

			Data.Builder output = new Data.Builder();
			output.putString("com.welnera.mdm.OperationMessage", ex.getMessage());
			output.putString("action", action);

			// Because the work runs on the unique chain, this failure also fails any requests
			// already appended behind it.
			return Result.failure(output.build());

		}

		return Result.success();

	}

}
