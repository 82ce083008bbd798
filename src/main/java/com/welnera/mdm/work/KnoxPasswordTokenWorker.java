package com.welnera.mdm.work;

import app.common.CryptoUtils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.welnera.mdm.lib.PolicyAdminReceiver;

/**
 * Sets a new random password reset token through Knox, when LegacyEmmSetupActivity could not
 * (the Knox licence was not active yet), and hands it to UnlockTokenWorker for the server.
 */
public class KnoxPasswordTokenWorker extends Worker {

    public KnoxPasswordTokenWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            byte[] token = CryptoUtils.generateRandomBytes();
            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            if (edm.getBasePasswordPolicy().setResetPasswordToken(PolicyAdminReceiver.getComponentName(context), token)) {
                UnlockTokenWorker.enqueueUnlockToken(context, Base64.encodeToString(token, Base64.DEFAULT));
                return Result.success();
            }
        } catch (SecurityException e) {
            // The licence is still not active: try again later.
            return Result.retry();
        } catch (Exception e) {
            Log.e("KnoxPasswordTokenWorker", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        return Result.failure();
    }
}
