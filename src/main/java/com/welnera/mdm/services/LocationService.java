package com.welnera.mdm.services;

import app.resources.StringIds;

import app.config2.CommandStore;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.NotificationHelper;
import app.common.PermissionHelper;
import app.common.WakeLockManager;

import app.network.HttpClient;
import app.network.HttpResponse;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.welnera.mdm.application.MdmApplication;

import java.net.HttpURLConnection;

/**
 * Foreground service that gets one fix from the fused location provider and keeps it as the cached
 * location that the device information reports. Started for a DeviceLocation command (extra
 * "com.welnera.mdm.CommandUuid"), it then posts the device information with that fix for the
 * command. The wake lock taken by WakeLockManager.startWithWakeLock is released once the fix is
 * handled, whatever the outcome.
 */
public class LocationService extends Service {

    /**
     * The last fix, or null when none has been taken.
     */
    public static Location getCachedLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LocationCache", Context.MODE_PRIVATE);
        if (!prefs.contains("latitude")) {
            return null;
        }
        Location location = new Location(prefs.getString("provider", "fused"));
        location.setLatitude(Double.parseDouble(prefs.getString("latitude", "0")));
        location.setLongitude(Double.parseDouble(prefs.getString("longitude", "0")));
        location.setAltitude(Double.parseDouble(prefs.getString("altitude", "0")));
        location.setTime(prefs.getLong("time", 0));
        return location;
    }

    private static void saveLocation(Context context, Location location) {
        context.getSharedPreferences("LocationCache", Context.MODE_PRIVATE).edit()
                .putString("provider", location.getProvider())
                .putString("latitude", String.valueOf(location.getLatitude()))
                .putString("longitude", String.valueOf(location.getLongitude()))
                .putString("altitude", String.valueOf(location.getAltitude()))
                .putLong("time", location.getTime())
                .commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Called on every start to satisfy startForegroundService, as in ServerCommandService.
        Notification notification = NotificationHelper.buildServiceNotification(this, getString(StringIds.serviceNotificationText));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
                startForeground(110, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else
                startForeground(110, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            startForeground(110, notification);
        }
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            // The fix is handled on the application executor, off the main thread, since the
            // report goes to the server.
            LocationServices.getFusedLocationProviderClient(this)
                    .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnCompleteListener(((MdmApplication) getApplication()).executorService,
                            task -> handleLocation(intent, startId, task.isSuccessful() ? task.getResult() : null));
        } catch (Exception e) {
            Log.e("LocationService", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            handleLocation(intent, startId, null);
        }
        return START_NOT_STICKY;
    }

    /**
     * Without a fix nothing is cached or reported.
     */
    private void handleLocation(Intent intent, int startId, Location location) {
        try {
            if (location != null) {
                saveLocation(this, location);
                String commandUuid = intent.getStringExtra("com.welnera.mdm.CommandUuid");
                if (!TextUtils.isEmpty(commandUuid)) {
                    HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(this));
                    HttpResponse response = httpClient.postDeviceInfo(commandUuid,
                            DeviceInfo.getDeviceId(this), CommonUtils.collectDeviceInfo(this, true));
                    if (response.getStatusCode() == HttpURLConnection.HTTP_OK
                            && !TextUtils.isEmpty(response.getBody())) {
                        new CommandStore(this).saveCommand(response.getBody());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("LocationService", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } finally {
            WakeLockManager.releaseWakeLockFromIntent(intent);
            stopSelf(startId);
        }
    }
}
