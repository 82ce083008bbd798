/*
 * Applies one runtime-permission grant state to one package in the background. enqueue packs the
 * package, permission and state into the work input. If this app is device or profile owner,
 * doWork sets the state through DevicePolicyManager. Otherwise it uses the Knox application
 * policy, but only where Knox is supported, the API level is below 31 and the Knox API is 19 or
 * later. When neither route applies, nothing changes and the work still reports success.
 */
package com.welnera.mdm.work;

import app.config.DevicePolicyUtils;

import app.common.DeviceInfo;
import app.common.KnoxHelper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.Collections;
import java.util.List;

public class PermissionGrantStateWorker extends Worker
{

	public PermissionGrantStateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}


	/**
	 * No constraints or unique name are used, so separate requests are not ordered against each
	 * other. The same grantState int is passed unchanged to whichever route doWork takes.
	 */
	public static void enqueue(Context context, String packageName, String permission, int grantState)
	{

		Data inputData = new Data.Builder()
				.putString("packageName", packageName)
				.putString("permission", permission)
				.putInt("grantState", grantState)
				.build();

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PermissionGrantStateWorker.class)
				.setInputData(inputData)
				.build();

		WorkManager.getInstance(context).enqueue(workRequest);

	}


	@NonNull
	@Override
	public Result doWork()
	{

		Context context = super.getApplicationContext();

		String packageName = super.getInputData().getString("packageName");
		String permission = super.getInputData().getString("permission");
		// A missing grantState reads as DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT.
		int grantState = super.getInputData().getInt("grantState", DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);

		// Without both names there is nothing to apply, so the work fails at once instead of
		// retrying.
		if (packageName == null || permission == null)
		{
			return Result.failure();
		}

		try
		{

			DevicePolicyManager devicePolicyManager = DevicePolicyUtils.getDevicePolicyManager(context);
			if (DevicePolicyUtils.isDeviceOrProfileOwner(context, devicePolicyManager))
			{

				ComponentName deviceAdmin = PolicyAdminReceiver.getComponentName(context);
				devicePolicyManager.setPermissionGrantState(deviceAdmin, packageName, permission, grantState);

			}
			else if (DeviceInfo.isKnoxSupported() && Build.VERSION.SDK_INT < 31 && KnoxHelper.isApiAtLeast(19))
			{

				AppIdentity appIdentity = new AppIdentity(packageName, null);
				EnterpriseDeviceManager enterpriseDeviceManager = EnterpriseDeviceManager.getInstance(context);

				// The Knox call takes a list, so the single permission is wrapped in a one-element
				// list.
				List<String> permissions = Collections.singletonList(permission);

				ApplicationPolicy applicationPolicy = enterpriseDeviceManager.getApplicationPolicy();
				applicationPolicy.applyRuntimePermissions(appIdentity, permissions, grantState);

			}

			return Result.success();

		}
		catch (SecurityException ex)
		{

			// The message falls back to the exception's class name when getMessage is null. Only
			// SecurityException is caught here, and it fails the work without retry.
			String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
			Log.e("PermissionWorker", message);

			return Result.failure();

		}

	}

}
