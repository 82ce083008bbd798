/*
 * Writes one stored Exchange account into the Samsung email provider's managed app restrictions
 * through Knox. enqueue queues the account's label as the lookup key, with a five-second delay.
 * doWork reads the provider's current account bundles and either replaces the entry with the same
 * email address or appends a new one. It then writes the whole set back and resets the account's
 * stored status to 0.
 */
package com.welnera.mdm.work;

import app.knox.ExchangeAccountManager;

import app.config2.ExchangeAccount2;
import app.config2.ExchangeAccountStore;

import app.common.KnoxHelper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SamsungExchangeWorker extends Worker
{

	public SamsungExchangeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);
	}


	public static void enqueue(Context context, ExchangeAccount2 account)
	{

		Data.Builder inputData = new Data.Builder()
				.putString("uuid", account.getLabel());

		OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(SamsungExchangeWorker.class)
				.setInputData(inputData.build())
				.setInitialDelay(5, TimeUnit.SECONDS);

		WorkManager.getInstance(context).enqueue(builder.build());

	}


	@NonNull
	@Override
	public Result doWork()
	{

		Context context = super.getApplicationContext();
		String itemUuid = super.getInputData().getString("uuid");

		ExchangeAccountStore store = new ExchangeAccountStore(super.getApplicationContext());
		ExchangeAccount2 item = store.findByUuid(itemUuid);
		// An account that is no longer stored when the work runs is treated as done.
		if (item == null)
		{
			return Result.success();
		}

		Bundle accountRestrictions = KnoxHelper.getAppRestrictions(context, "com.samsung.android.email.provider");
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to allow add.
		List<Bundle> accounts = new ArrayList<>(Arrays.asList(ExchangeAccountManager.getConfigBundles(accountRestrictions)));

		Bundle oldAccount = ExchangeAccountManager.toAccountBundle(item);
		// Example: with existing bundles for a@x and b@x, item b@x gives index 1 and that entry is
		// overwritten, keeping two entries. Item c@x gives -1 and is appended as a third.
		int index = ExchangeAccountManager.indexOfEmailAddress(accounts, item.getEmailAddress());
		if (index != -1)
		{
			accounts.set(index, oldAccount);
		}
		else
		{
			accounts.add(oldAccount);
		}

		Bundle accountsBundle = ExchangeAccountManager.buildConfigBundle(accounts.toArray(new Bundle[0]));
		KnoxHelper.setAppRestrictions(context, "com.samsung.android.email.provider", accountsBundle);

		// Status is reset only after the restrictions are written; if the write throws, the stored
		// status stays unchanged.
		item.setStatus(0);
		store.updateAccount(item);

		return Result.success();

	}

}
