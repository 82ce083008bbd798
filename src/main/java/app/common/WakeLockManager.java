package app.common;

import app.config.DevicePolicyUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

/**
 * Starts services while holding wake locks to keep the device from sleeping while running an operation
 * in the background. Details about a wake lock are tracked internally by a positive integer id.
 */
public final class WakeLockManager {

	private final static SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();

	private static int nextWakeLockId = 1;

	/**
	 * Returns true if the app runs in owner mode or the device runs below Android 12 (API 31).
	 * 
	 * @param context application context
	 */
	public static boolean needsWakeLock(Context context) {
		return DevicePolicyUtils.isDeviceOrProfileOwner(context) 
				||
				Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
	}

	/**
	 * Releases a wake lock that has been previously acquired via a call to {@link #startWithWakeLock(Context, Intent)}.
	 * 
	 * @param wakeLockId id of the wake lock from {@link #startWithWakeLock(Context, Intent)} 
	 */
	public static void releaseWakeLock(int wakeLockId) {
		synchronized (wakeLocks) {
			PowerManager.WakeLock wake = wakeLocks.get(wakeLockId);
			if (wake != null) {
				wake.release();
				wakeLocks.remove(wakeLockId);
			}
		}
	}

	/**
	 * Releases a wake lock, if necessary, from the wakelock id in the intent.
	 * @param intent the incoming intent containing a wakelock id
	 */
	public static void releaseWakeLockFromIntent(Intent intent) {
		int wakeLockId = intent.getIntExtra("com.welnera.mdm.wakelockid", 0);
		if (wakeLockId == 0) {
			return;
		}
		releaseWakeLock(wakeLockId);
	}

	/**
	 * Starts a foreground service using a wake lock.
	 * Generates an unused id for the wake lock which becomes the wake lock extra of the intent.
	 *
	 * @param context application context
	 * @param intent the intent
	 */
	public static void startWithWakeLock(Context context, Intent intent) {
		synchronized (wakeLocks) {
			int wakeLockId = nextWakeLockId;
			nextWakeLockId++;
			if (nextWakeLockId <= 0) {
				nextWakeLockId = 1;
			}
			intent.putExtra("com.welnera.mdm.wakelockid", wakeLockId);
			ContextCompat.startForegroundService(context, intent);
			PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (manager != null) {
				PowerManager.WakeLock wake = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + wakeLockId);
				wake.setReferenceCounted(false);
				wake.acquire(600000);
				wakeLocks.put(wakeLockId, wake);
			}
		}

	}

}
