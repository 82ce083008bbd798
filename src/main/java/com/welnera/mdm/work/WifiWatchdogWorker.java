package com.welnera.mdm.work;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Watches a WiFi network that WifiConfigurationWorker has just installed (installing may drop the
 * connection to it): while the device is not connected to that SSID, the network is asked to
 * connect. Needs the fine-location permission to read the SSIDs. Like PasswordWatchdogWorker, it
 * checks again with a linear 30-second backoff and gives up after the sixth run.
 */
public class WifiWatchdogWorker extends Worker {

    public WifiWatchdogWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueWatchdog(Context context, String ssid) {
        Data inputData = new Data.Builder()
                .putString("ssid", ssid)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WifiWatchdogWorker.class)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30000, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .build();
        // One watchdog per network; a newer installation of the same SSID restarts it.
        WorkManager.getInstance(context).enqueueUniqueWork("wifiWatchdog." + ssid, ExistingWorkPolicy.REPLACE, request);
    }

    @SuppressLint("MissingPermission")
    @NonNull
    @Override
    public Result doWork() {
        String ssid = getInputData().getString("ssid");
        if (ssid == null) {
            return Result.failure();
        }
        // WifiInfo and WifiConfiguration hold a UTF-8 SSID wrapped in double quotes.
        String quotedSsid = "\"" + ssid + "\"";
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo connection = wifiManager.getConnectionInfo();
            if (connection != null && quotedSsid.equals(connection.getSSID())) {
                return Result.success();
            }
            List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
            if (networks != null) {
                for (WifiConfiguration network : networks) {
                    if (quotedSsid.equals(network.SSID)) {
                        wifiManager.enableNetwork(network.networkId, true);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("WifiWatchdogWorker", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        return getRunAttemptCount() < 5 ? Result.retry() : Result.success();
    }
}
