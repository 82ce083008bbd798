/*
 * Plays the default ringtone on a loop at maximum ring volume for up to one minute as a foreground
 * service, and puts the ring volume back when the service stops. startLostMode takes a three
 * minute partial wake lock and starts the service. onStartCommand records the original volume
 * through saveVolumeState, raises the volume and prepares the player asynchronously; onPrepared
 * then starts playback and schedules stopSelf. onDestroy restores the saved volume, clears the
 * saved state, cancels the scheduled stop, releases the player and drops the wake lock. The static
 * lock guards the wake lock that the static helpers share across service instances.
 */
package com.welnera.mdm.services;

import app.common.NotificationHelper;
import app.resources.StringIds;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

public class LostModeService extends Service
    implements MediaPlayer.OnPreparedListener,
               MediaPlayer.OnErrorListener {

    /**
     * This monitor is static because the wake lock it guards is static and is touched both by
     * startLostMode callers and by onDestroy.
     */
    private static final Object lock = new Object();
    /**
     * Created lazily and not reference counted, so one release frees it however many acquires came
     * before.
     */
    private static PowerManager.WakeLock wakeLock;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks cancels exactly the delayed stop that
     * onPrepared posted.
     */
    private final Runnable stopRunnable = this::stopSelf;
    /**
     * Created on the first play and reused through reset on later starts; it is released only in
     * onDestroy.
     */
    private MediaPlayer mediaPlayer;

    private static void acquireWakeLock(Context context) {
        synchronized (LostModeService.lock) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null)
                try {
                    // If a lock already exists and is held, it is released and acquired again, so
                    // a repeat call restarts the three minute timeout from now.
                    if (LostModeService.wakeLock == null) {
                        LostModeService.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, context.getPackageName() + "::LostModeService");
                        LostModeService.wakeLock.setReferenceCounted(false);
                    } else if (LostModeService.wakeLock.isHeld())
                        LostModeService.wakeLock.release();
                    // 3 minute timeout
                    LostModeService.wakeLock.acquire(3 * 60 * 1000L);
                } catch (Exception e) {
                    // Wake lock failures are ignored
                }
        }
    }

    private static void releaseWakeLock() {
        synchronized (LostModeService.lock) {
            try {
                // The field is set to null after release so the next acquireWakeLock builds a
                // fresh lock. A lock that has already timed out is not held and stays in place.
                if (LostModeService.wakeLock != null && LostModeService.wakeLock.isHeld()) {
                    LostModeService.wakeLock.release();
                    LostModeService.wakeLock = null;
                }
            } catch (Exception e) {
                Log.e("LostModeService", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
        }
    }

    /**
     * Picks device protected storage on API 24 and above, where saveVolumeState writes, credential
     * protected storage otherwise.
     */
    private Context getUserContext() {
        if (Build.VERSION.SDK_INT >= 24) {
            return createDeviceProtectedStorageContext(); // DE storage
        } else {
            return getApplicationContext(); // CE storage
        }
    }

    /**
     * Stores the sound flag and the volume to restore. A currVolume of -1 means there is nothing
     * to restore, which both onDestroy and onStartCommand test for.
     */
    private void saveVolumeState(boolean enabled, int currVolume) {
        if (Build.VERSION.SDK_INT >= 24) {
            Context deviceContext = createDeviceProtectedStorageContext();
            // Device protected storage lets LockTaskListenerService read lostModeSoundEnabled at
            // unlock time.
            SharedPreferences directBootRestrictions = deviceContext.getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE);
            directBootRestrictions.edit()
                    .putBoolean("lostModeSoundEnabled", enabled)
                    .putInt("originalMediaVolume", currVolume)
                    .apply();
        } else {
            // Below API 24 this is the same preference file getUserContext reads, because service
            // and application contexts share the app's preference files.
            SharedPreferences securedRestrictions = getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE);
            securedRestrictions.edit()
                    .putBoolean("lostModeSoundEnabled", enabled)
                    .putInt("originalMediaVolume", currVolume)
                    .apply();
        }
    }

    /**
     * Public entry point. The wake lock covers the time until the service is running, and
     * onDestroy releases it.
     */
    public static void startLostMode(Context context) {
        // Keep the device awake while the service starts
        acquireWakeLock(context);
        // From API 26 a background start must use startForegroundService, which requires the
        // service to call startForeground soon after; onStartCommand does that first.
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(new Intent(context, LostModeService.class));
        else
            context.startService(new Intent(context, LostModeService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Context userContext = getUserContext();
        SharedPreferences settings = userContext.getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE);
        AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioMgr != null) {
            // -1 is the marker saveVolumeState stores when nothing is saved, so a service that
            // never raised the volume leaves it as it is.
            int origVolume = settings.getInt("originalMediaVolume", -1);
            if (origVolume != -1)
                audioMgr.setStreamVolume(AudioManager.STREAM_RING, origVolume, 0);
        }
        // Clears both the flag and the stored volume, so the next start records the current volume
        // afresh.
        saveVolumeState(false, -1);
        // Cancels the pending one minute stop so it cannot fire after the service is gone.
        handler.removeCallbacks(stopRunnable);
        if (mediaPlayer != null)
            mediaPlayer.release();
        releaseWakeLock();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("LostModeService", "Media player error code: " + what);
        // Any player error ends the service, and onDestroy then restores the volume.
        stopSelf();
        return false; // Returns 'false' to trigger the onCompletion callback
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // Stop automatically after one minute
        handler.removeCallbacks(stopRunnable);
        // Removing before posting keeps at most one pending stop, so a second prepare restarts the
        // one minute window.
        handler.postDelayed(stopRunnable, 60 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs on every start, because any start may have come through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(104, NotificationHelper.buildServiceNotification(this, getString(StringIds.lostModeNotificationText)), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        else
            startForeground(104, NotificationHelper.buildServiceNotification(this, getString(StringIds.lostModeNotificationText)));
        // Setup runs only when there is no player yet or the existing one is not playing.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            // Turn the ring volume up to the maximum
            final AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioMgr != null) {
                // Remember the original volume so that it can be restored later
                int origVolume = getUserContext().getSharedPreferences("lostModeSettings", Context.MODE_PRIVATE).getInt("originalMediaVolume", -1);
                if (origVolume == -1)
                    origVolume = audioMgr.getStreamVolume(AudioManager.STREAM_RING);
                // Flags 0 change the volume without showing UI or playing a sound.
                audioMgr.setStreamVolume(AudioManager.STREAM_RING, audioMgr.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                saveVolumeState(true, origVolume);
            }
            // With no default ringtone there is nothing to play, and the service stops at once.
            Uri alertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (alertUri != null) {
                try {
                    // reset returns an existing player to the idle state so that a new data source
                    // can be set.
                    if (mediaPlayer != null)
                        mediaPlayer.reset();
                    else
                        mediaPlayer = new MediaPlayer();
                    // Play the sound as a ringtone
                    AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
                    audioAttributes.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                    mediaPlayer.setAudioAttributes(audioAttributes.build());
                    mediaPlayer.setDataSource(this, alertUri);
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnErrorListener(this);
                    // Looping keeps the ringtone repeating until the delayed stop from onPrepared
                    // ends the service.
                    mediaPlayer.setLooping(true);
                    // prepareAsync returns at once; playback begins in onPrepared, and failures
                    // arrive in onError.
                    mediaPlayer.prepareAsync();
                    // This return is reached only when setup succeeded; any exception falls
                    // through to stopSelf.
                    return START_STICKY;
                } catch (Exception e) {
                    Log.e("LostModeService", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
                }
            }
        }
        stopSelf();
        // Don't let the service be restarted
        return START_NOT_STICKY;
    }
}
