package network;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.network.HttpClient;

import com.welnera.mdm.work.TokenUpdateWorker;

/**
 * Reports the device's state to the management server from the maintenance run.
 */
public class ServerSync {

    /** Tells the server that this device has not completed its enrollment. */
    public static void reportNotEnrolled(Context context) {
        new HttpClient(CommonUtils.getRegistrationUrl(context)).postNotEnrolled(DeviceInfo.getDeviceId(context));
    }

    /** Queues the upload of the push token (TokenUpdateWorker), to run once a network is available. */
    public static void sendFcmToken(Context context, String firebaseToken) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = new Data.Builder()
                .putString("firebaseToken", firebaseToken)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TokenUpdateWorker.class)
                .setConstraints(constraints)
                .setInputData(data)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }
}
