package com.welnera.mdm.work;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.config2.CommandStore;
import app.network.HttpClient;
import app.network.HttpResponse;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;

/**
 * Posts the result of a command that finished after CommandHandler had returned ("Acknowledged"
 * with the command's name, or "Error" with a message) and keeps a command that the server returns
 * in the CommandStore.
 */
public class CommandResponseWorker extends Worker {

    public CommandResponseWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context, String commandUuid, String command, String status, String message) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = new Data.Builder()
                .putString("commandUuid", commandUuid)
                .putString("command", command)
                .putString("status", status)
                .putString("message", message)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CommandResponseWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data data = getInputData();
        String commandUuid = data.getString("commandUuid");
        String deviceId = DeviceInfo.getDeviceId(context);
        HttpClient client = new HttpClient(CommonUtils.getRegistrationUrl(context));
        HttpResponse response = "Acknowledged".equals(data.getString("status"))
                ? client.postStatus(deviceId, commandUuid, data.getString("command"), true)
                : client.postError(deviceId, commandUuid, data.getString("message"), true);
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
            // failed to post the result so schedule it for retry
            return Result.retry();
        }
        if (!TextUtils.isEmpty(response.getBody())) {
            new CommandStore(context).saveCommand(response.getBody());
        }
        return Result.success();
    }
}
