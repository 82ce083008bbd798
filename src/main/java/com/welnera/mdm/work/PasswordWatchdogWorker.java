/*
 * Checks whether the active password meets the device policy. Once it does, it lifts the profile
 * lockdown, resets the stored password-cleared flag and cancels the "alerts" notification with id
 * 1. schedule queues one check thirty seconds ahead, and further checks happen through retries.
 */
package com.welnera.mdm.work;

import app.config.DevicePolicyUtils;

import app.common.PreferenceStore;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class PasswordWatchdogWorker extends Worker
{

	public PasswordWatchdogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}


	public static void schedule(Context context)
	{

		OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PasswordWatchdogWorker.class);
		builder.setInitialDelay(30, TimeUnit.SECONDS);

		if (Build.VERSION.SDK_INT >= 26)
		{
			builder.setBackoffCriteria(BackoffPolicy.LINEAR, 30000, TimeUnit.MILLISECONDS);
		}

		WorkManager.getInstance(context).enqueue(builder.build());

	}


	@NonNull
	@Override
	public Result doWork()
	{

		try
		{

			DevicePolicyManager manager = DevicePolicyUtils.getDevicePolicyManager(super.getApplicationContext());
			if (manager.isActivePasswordSufficient())
			{

				DevicePolicyUtils.releaseProfileLockdown(super.getApplicationContext());

				PreferenceStore.setPasswordCleared(super.getApplicationContext(), false);

				NotificationManagerCompat.from(super.getApplicationContext()).cancel("alerts", 1);

				return Result.success();

			}
			else
			{

				// getRunAttemptCount starts at 0, so attempts 0 through 4 retry and the sixth run
				// gives up with success. With linear 30 s backoff on API 26 and above, the retries
				// come roughly 30, 60, 90, 120 and 150 s apart.
				if (super.getRunAttemptCount() < 5)
				{
					return Result.retry();
				}
				else
				{
					return Result.success();
				}

			}

		}
		catch (IllegalStateException ex)
		{

			// This path retries regardless of the attempt count checked above.
			return Result.retry();

		}

	}

}
