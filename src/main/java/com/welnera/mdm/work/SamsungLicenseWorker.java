package com.welnera.mdm.work;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.KnoxHelper;

import app.network.HttpClient;
import app.network.HttpResponse;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungLicenseWorker extends Worker {

    public SamsungLicenseWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        HttpClient client = new HttpClient(CommonUtils.getRegistrationUrl(context));
        HttpResponse response = client.fetchLicense(DeviceInfo.getDeviceId(context));

        if(response.getStatusCode() == 200)
        {
            try
            {
                JSONObject json = new JSONObject(response.getBody());
                String licenseKeyName = getInputData().getString("licenseKeyName");
                if(licenseKeyName != null)
                {
                    String licenseKey = json.optString(licenseKeyName);
                    if(!JSONObject.NULL.toString().equals(licenseKey) && !TextUtils.isEmpty(licenseKey))
                    {
                        KnoxHelper.storeLicenseKey(context, licenseKeyName, licenseKey);
                        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(licenseKey);
                        return Result.success();
                    }
                }
                return Result.failure();
            }
            catch (JSONException e)
            {
                Log.e("SamsungLicenseWorker", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        }

        return Result.retry();
    }
}
