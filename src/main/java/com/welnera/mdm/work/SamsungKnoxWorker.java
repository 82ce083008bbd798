package com.welnera.mdm.work;

import device.info.EnrollmentConfig;

import app.config2.ExchangeAccount2;
import app.config2.ExchangeAccountStore;
import app.config2.MailConfiguration;
import app.config2.MailConfigurationStore;

import app.common.DeviceInfo;
import app.common.KnoxHelper;
import app.common.NotificationSync;
import app.common.PolicyUtils;
import app.common.PreferenceStore;

import app.network.HttpClient;
import app.network.HttpResponse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.EnterpriseLicenseManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungKnoxWorker extends Worker {

    final int resultCode;

    public SamsungKnoxWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        resultCode = 0;
    }

    public static void enqueue(Context context, Data data)
    {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SamsungKnoxWorker.class).setInputData(data).build();
        WorkManager.getInstance(context).enqueueUniqueWork("SamsungKnoxWorker", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    public static void enqueueAction(Context context, String action, Bundle extras)
    {
        Map<String, Object> map = new HashMap<>();
        map.put("action", action);
        if(extras != null)
        {
            for (String key : extras.keySet()) {
                map.put(key, extras.get(key));
            }
        }
        try {
            enqueue(context, new Data.Builder().putAll(map).build());
        } catch (IllegalArgumentException e) {
            Log.e("SamsungKnoxWorker", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    private void handleEmailAddResult(long uid, String address, int result)
    {
        if(address != null)
        {
            PolicyUtils.blockAccountChanges(getApplicationContext());
            MailConfigurationStore store = new MailConfigurationStore(getApplicationContext());
            MailConfiguration mailConfiguration = store.getByMailAddress(address);
            if(mailConfiguration != null)
            {
                if(result == 0)
                {
                    mailConfiguration.setStatus(0);
                    if(mailConfiguration.getName() != null)
                    {
                        EnterpriseDeviceManager.getInstance(getApplicationContext()).getEmailAccountPolicy().setAccountName(mailConfiguration.getName(), uid);
                    }
                }
                else
                {
                    mailConfiguration.setStatus(2);
                }
                store.update(mailConfiguration);
            }
        }
    }

    private void handleEmailDeleteResult(String address, int result)
    {
        if(address != null)
        {
            MailConfigurationStore store = new MailConfigurationStore(getApplicationContext());
            MailConfiguration mailConfiguration = store.getByMailAddress(address);
            if(mailConfiguration != null)
            {
                if(result == 0)
                {
                    PolicyUtils.blockAccountChanges(getApplicationContext());
                    store.deleteByUuid(mailConfiguration.getLabel());
                }
                else
                {
                    mailConfiguration.setStatus(2);
                }
                store.update(mailConfiguration);
            }
        }
    }

    private void handleExchangeAddResult(long uid, String address, String server, int result)
    {
        Context context = getApplicationContext();
        PolicyUtils.blockAccountChanges(getApplicationContext());
        if(address != null && server != null)
        {
            ExchangeAccountStore store = new ExchangeAccountStore(context);
            ExchangeAccount2 account = store.findByEmailAndServer(address, server);
            if(account != null)
            {
                if(result == 0)
                {
                    account.setStatus(0);
                }
                else
                {
                    account.setStatus(2);
                }
                account.setLastSyncTime(uid);
                store.updateAccount(account);
            }
        }
    }

    private void handleLicenseResult(Data data)
    {
        if(data != null)
        {
            Context context = getApplicationContext();
            int resultType = data.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 800);
            int errorCode = data.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 102);

            SharedPreferences sharedPreferences = context.getSharedPreferences("samsungKpeLicense", Context.MODE_PRIVATE);
            int count = sharedPreferences.getInt("activationAttempts", 0) + 1;
            sharedPreferences.edit().putInt("activationAttempts", count).commit();

            if(resultType == 800)
            {
                if(errorCode == 0)
                {
                    if(EnterpriseDeviceManager.getAPILevel() < 21)
                    {
                        EnrollmentConfig c = PreferenceStore.loadRegistrationParameters(context);
                        HttpClient client = new HttpClient(c.getServerUrl());
                        HttpResponse response = client.fetchLicense(DeviceInfo.getDeviceId(context));
                        if(response.getStatusCode() == 200)
                        {
                            try
                            {
                                JSONObject json = new JSONObject(response.getBody());
                                String key = json.optString("CompatibilityKey");
                                if(!JSONObject.NULL.toString().equals(key) && !TextUtils.isEmpty(key))
                                {
                                    KnoxHelper.storeLicenseKey(context, "CompatibilityKey", key);
                                    EnterpriseLicenseManager.getInstance(context).activateLicense(key);
                                }
                                else
                                {
                                    KnoxHelper.scheduleLicenseWork(getApplicationContext(), 60L, TimeUnit.MINUTES, "CompatibilityKey");
                                }
                            }
                            catch (JSONException e)
                            {
                                Log.e("SamsungKnoxWorker", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                            }
                        }
                        else
                        {
                            KnoxHelper.scheduleLicenseWork(getApplicationContext(), 5L, TimeUnit.MINUTES, "CompatibilityKey");
                        }
                    }
                }
                else
                {
                    if(PreferenceStore.isEnrolled(context))
                    {
                        if(errorCode == 601)
                        {
                            NotificationSync.getInstance(context).syncNotifications();
                        }
                        else
                        {
                            KnoxHelper.scheduleKpeCheck(getApplicationContext(), errorCode, count);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Result doWork() {
        try {
            Data data = getInputData();
            String action = data.getString("action");

            if(action != null)
            {
                int actionId = -1;
                switch (action)
                {
                    case "com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT":
                        actionId = 0;
                        break;
                    case "com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_ADD_RESULT":
                        actionId = 1;
                        break;
                    case "com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_DELETE_RESULT":
                        actionId = 2;
                        break;
                    case "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS":
                        actionId = 3;
                        break;
                }

                switch (actionId)
                {
                    case 0:
                    {
                        String address = data.getString("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS");
                        String server = data.getString("com.samsung.android.knox.intent.extra.SERVER_ADDRESS");
                        int result = data.getInt("com.samsung.android.knox.intent.extra.RESULT", 0);
                        long uid = data.getLong("com.samsung.android.knox.intent.extra.ACCOUNT_ID", 0L);
                        handleExchangeAddResult(uid, address, server, result);
                        break;
                    }
                    case 1:
                    {
                        String address = data.getString("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS");
                        int result = data.getInt("com.samsung.android.knox.intent.extra.RESULT", -1);
                        long uid = data.getLong("com.samsung.android.knox.intent.extra.ACCOUNT_ID", 0L);
                        handleEmailAddResult(uid, address, result);
                        break;
                    }
                    case 2:
                    {
                        String address = data.getString("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS");
                        int result = data.getInt("com.samsung.android.knox.intent.extra.RESULT", -1);
                        handleEmailDeleteResult(address, result);
                        break;
                    }
                    case 3:
                        handleLicenseResult(data);
                        break;
                }
            }
        } catch (SecurityException e) {
            KnoxHelper.scheduleImmediateKpeCheck(getApplicationContext());
        } catch (Exception e) {
            Log.e("SamsungKnoxWorker", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        return Result.success();
    }
}
