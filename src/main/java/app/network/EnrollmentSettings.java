package app.network;

import android.content.Context;
import android.text.TextUtils;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.config2.CommandStore;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Reports the results of commands that finish outside CommandHandler, and holds the device's
 * exchange with the management server around them, the way CommandHandler reports its own.
 */
public class EnrollmentSettings {

    /** Posts a command's success; with next, a command that the server returns is kept in the CommandStore. */
    public static void reportCommandResult(Context context, String commandUuid, String command, boolean next) {
        HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(context));
        keepNextCommand(context, next, httpClient.postStatus(DeviceInfo.getDeviceId(context), commandUuid, command, next));
    }

    /** Posts a command's failure; with next, a command that the server returns is kept in the CommandStore. */
    public static void reportCommandError(Context context, String commandUuid, String message, boolean next) {
        HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(context));
        keepNextCommand(context, next, httpClient.postError(DeviceInfo.getDeviceId(context), commandUuid, message, next));
    }

    /** The command the server has queued for this device, or null. */
    public static String getPendingCommand(Context context) {
        String deviceId = DeviceInfo.getDeviceId(context).toUpperCase(Locale.US);
        HttpResponse response = new HttpClient(CommonUtils.getRegistrationUrl(context)).get(deviceId);
        return response.getStatusCode() == HttpURLConnection.HTTP_OK ? response.getBody() : null;
    }

    /** Removes the stored enrollment settings. */
    public static void clearState(Context context) {
        context.getSharedPreferences("EnrollmmentSettings", Context.MODE_PRIVATE).edit().clear().commit();
    }

    /** Sends the push token to the server and records that it is there. */
    public static void saveFirebaseToken(Context context, String token) {
        HttpClient httpClient = new HttpClient(CommonUtils.getRegistrationUrl(context));
        if (httpClient.sendRegistrationId(DeviceInfo.getDeviceId(context), token).getStatusCode() == HttpURLConnection.HTTP_OK) {
            context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit()
                    .putBoolean("onServer", true).commit();
        }
    }

    private static void keepNextCommand(Context context, boolean next, HttpResponse response) {
        if (next && response.getStatusCode() == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(response.getBody())) {
            new CommandStore(context).saveCommand(response.getBody());
        }
    }
}
