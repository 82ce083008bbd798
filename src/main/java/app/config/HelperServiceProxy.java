/*
 * Binds to a command service in a separate helper package and sends it SMS requests over a
 * Messenger. bindAndWait starts the bind, then blocks on a lock until onServiceConnected stores
 * the Messenger and onBound notifies, or six seconds pass. sendMessage needs that Messenger, so it
 * must follow a successful bindAndWait, and unbind follows in every case. sendStatusSms runs this
 * sequence to text the device ID and registration URL to a gateway number when the SIM is ready
 * and no phone number is known.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import app.common.CommonUtils;
import app.common.DeviceInfo;
import app.common.EnrollmentConfig;
import app.common.PermissionHelper;
import app.common.PhoneNumberStore;
import app.common.PreferenceStore;

import java.util.Calendar;

public class HelperServiceProxy {

    private final Context context;
    /**
     * Both the wait in bindAndWait and the notify in onBound synchronize on this object.
     */
    private final Object lock = new Object();
    /**
     * Set true right after bindService whatever its result, so unbind calls unbindService even
     * when binding failed.
     */
    private boolean bound;
    /**
     * Null until the service connects, and null again after it disconnects.
     */
    private Messenger messenger;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            try {
                // onBound runs in finally, so the waiting thread is woken even if building the
                // Messenger throws.
                HelperServiceProxy.this.messenger = new Messenger(binder);
            } finally {
                HelperServiceProxy.this.onBound();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            HelperServiceProxy.this.messenger = null;
        }
    };

    public HelperServiceProxy(Context context) {
        this.context = context;
    }

    public static void sendStatusSms(Context context) {
        // Continues only if SEND_SMS is granted to the helper package, because the SMS goes out
        // through the helper service.
        boolean grantResult = PermissionHelper.setPermissionGrantState(context, "com.welnera.mdm.helper", "android.permission.SEND_SMS", DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        if (grantResult) {
            DeviceInfo deviceInfo = new DeviceInfo(context);
            DeviceInfo.PhoneInfo phoneInfo = deviceInfo.getPhoneInfo();
            if (phoneInfo.simState == TelephonyManager.SIM_STATE_READY) {
                boolean hasPermission = PermissionHelper.ensurePermission(context, "android.permission.READ_PHONE_STATE");
                // Sends only when READ_PHONE_STATE is held and neither the SIM nor
                // PhoneNumberStore, looked up by the SIM serial, has a number.
                if (hasPermission && TextUtils.isEmpty(phoneInfo.phoneNumber) && TextUtils.isEmpty(PhoneNumberStore.getPhoneNumber(context, phoneInfo.serialNumber))) {
                    EnrollmentConfig enrollmentConfig = PreferenceStore.loadEnrollmentSettings(context);
                    // A configured gateway number wins; when it is empty, a fixed default number
                    // is used.
                    String smsApiNumber = !TextUtils.isEmpty(enrollmentConfig.getSmsGatewayPhoneNumber()) ? enrollmentConfig.getSmsGatewayPhoneNumber() : "+15555550100";
                    HelperServiceProxy proxy = new HelperServiceProxy(context);
                    try {
                        try {
                            proxy.bindAndWait();
                            // The text is "MDM;", the device ID, ";" and the registration URL,
                            // giving the form MDM;<id>;<url>.
                            String message = "MDM;" + DeviceInfo.getDeviceId(context) + ";" + CommonUtils.getRegistrationUrl(context);
                            proxy.sendMessage(smsApiNumber, message);
                        } catch (Exception ex) {
                            String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                            Log.e("MDMHelperProxy", message);
                        }
                    } finally {
                        // Always unbinds; unbind does nothing if bindService was never called.
                        proxy.unbind();
                    }
                }
            }
        }
    }

    public void bindAndWait() throws Exception {
        Intent intent = new Intent();
        intent.setClassName("com.welnera.mdm.helper", "com.welnera.mdm.helper.CommandService");
        // BIND_AUTO_CREATE starts the service if it is not already running.
        boolean bindResult = this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        this.bound = true;
        if (!bindResult) {
            throw new Exception("Failed to connect to \"Acme Companion\"");
        }

        // Success is judged by elapsed time. Anything under 6000 ms from this point counts as
        // connected, and an interrupted wait is only logged before the same check runs.
        Calendar calStart = Calendar.getInstance();
        long timeStart = calStart.getTimeInMillis();
        synchronized (this.lock) {
            try {
                long timeout = 6000;
                // Checking the Messenger under the lock covers a connection that finished before
                // this thread began waiting. Without it, the notify would already be spent and the
                // thread would wait the full timeout.
                if (this.messenger == null) {
                    this.lock.wait(timeout);
                }
            } catch (InterruptedException ex) {
                Log.e("MDMHelperProxy", "Wait lock was interrupted");
            }
        }
        long timeEnd = Calendar.getInstance().getTimeInMillis();
        long diff = timeEnd - timeStart;
        if (diff >= 6000L) {
            throw new Exception("The connection to \"Acme Companion\" timed out.");
        }
    }

    public void unbind() {
        // The guard keeps unbindService from running twice or without a bind, which would throw
        // IllegalArgumentException.
        if (this.bound) {
            this.context.unbindService(this.connection);
            this.bound = false;
        }
    }

    protected void onBound() {
        synchronized (this.lock) {
            // notify wakes the thread waiting in bindAndWait; when no thread is waiting it has no
            // effect.
            this.lock.notify();
        }
    }

    public void sendMessage(String smsAddress, String textContent) throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putString("smsAddress", smsAddress);
        bundle.putString("smsText", textContent);
        // The bundle travels as the Message obj, which works across processes because Bundle is
        // Parcelable; what is set to 1.
        Message msg = Message.obtain((Handler) null, 1, bundle);
        this.messenger.send(msg);
    }
}
