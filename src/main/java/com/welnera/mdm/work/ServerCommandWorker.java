package com.welnera.mdm.work;

import app.config.CommandHandler;

import app.config2.CommandStore;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.NotificationSync;
import app.common.WakeLockManager;

import app.network.HttpClient;
import app.network.HttpResponse;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welnera.mdm.services.ServerCommandService;

import java.net.HttpURLConnection;
import java.util.Locale;

public class ServerCommandWorker extends Worker
{
    public ServerCommandWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueue(Context context)
    {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ServerCommandWorker.class).setConstraints(constraints).build();
        try
        {
            WorkManager.getInstance(context).enqueueUniqueWork("ServerCommandService", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
        }
        catch (Exception e)
        {
            if(WakeLockManager.needsWakeLock(context))
            {
                ServerCommandService.start(context);
            }
        }
    }

    private String readCommandFromServer()
    {
        try
        {
            Context context = getApplicationContext();
            String deviceId = DeviceInfo.getDeviceId(context).toUpperCase(Locale.US);
            HttpClient client = new HttpClient(CommonUtils.getRegistrationUrl(context));
            HttpResponse response = client.get(deviceId);
            if(response.getStatusCode() == HttpURLConnection.HTTP_OK)
            {
                return response.getBody();
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }

    @NonNull
    @Override
    public Result doWork()
    {
        try
        {
            String json = readCommandFromServer();
            final long startTime = System.currentTimeMillis();
            final long expirationTime = 8 * 60 * 1000;
            if(!TextUtils.isEmpty(json))
            {
                Context context = getApplicationContext();
                CommandHandler handler = CommandHandler.getInstance(context);
                for(long current = startTime; !TextUtils.isEmpty(json);)
                {
                    handler.handleCommand(json);

                    current = System.currentTimeMillis();
                    long elapsedTime = current - startTime;
                    if(elapsedTime > expirationTime)
                    {
                        break;
                    }
                    json = new CommandStore(context).takeCommand();
                }

                NotificationSync notificationSync = NotificationSync.getInstance(getApplicationContext());
                if(notificationSync.isRunning())
                {
                    notificationSync.syncNotifications();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("ServerCommandService", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
        return Result.success();
    }
}
