/*
 * Enqueues the app's background jobs with WorkManager, each under a unique work name and each
 * requiring a connected network. The policy chosen for each job decides what happens to work
 * already queued under that name: it is appended to, kept, or cancelled and replaced.
 */
package app.common;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.welnera.mdm.work.FcmRegistrationWorker;
import com.welnera.mdm.work.ServerCommandWorker;
import com.welnera.mdm.work.SystemMaintenanceWorker;

import java.util.concurrent.TimeUnit;

public final class WorkScheduler {
    public static void scheduleServerCommands(Context context) {
        WorkManager manager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        // queue two runs, delayed by 10 and 20 seconds
        OneTimeWorkRequest.Builder builder1 = new OneTimeWorkRequest.Builder(ServerCommandWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(10000, TimeUnit.MILLISECONDS);
        // Exceptions are swallowed so that a failure here still lets the second run be queued.
        try {
            // APPEND_OR_REPLACE adds this request after any unfinished work under the same name,
            // or starts a new chain if the existing one failed or was cancelled. The second
            // enqueue below therefore runs after this one rather than alongside it.
            manager.enqueueUniqueWork("ServerCommandService", ExistingWorkPolicy.APPEND_OR_REPLACE, builder1.build());
        } catch (Exception ignored) {
        }

        OneTimeWorkRequest.Builder builder2 = new OneTimeWorkRequest.Builder(ServerCommandWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(20000, TimeUnit.MILLISECONDS);
        try {
            manager.enqueueUniqueWork("ServerCommandService", ExistingWorkPolicy.APPEND_OR_REPLACE, builder2.build());
        } catch (Exception ignored) {
        }
    }

    public static void scheduleFcmRegistration(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        OneTimeWorkRequest.Builder builder1 = new OneTimeWorkRequest.Builder(FcmRegistrationWorker.class)
                .setConstraints(constraints);
        try {
            // KEEP drops this request while work named "fcmRegistration" is still pending or
            // running, so repeated calls do not stack registrations.
            WorkManager.getInstance(context).enqueueUniqueWork("fcmRegistration", ExistingWorkPolicy.KEEP, builder1.build());
        } catch (Exception ignored) { }
    }

    public static void scheduleSystemMaintenance(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        PeriodicWorkRequest.Builder builder1 = new PeriodicWorkRequest.Builder(
                SystemMaintenanceWorker.class, 60, TimeUnit.MINUTES);
        builder1.setInitialDelay(60, TimeUnit.MINUTES);
        builder1.setConstraints(constraints);

        // CANCEL_AND_REENQUEUE replaces any existing schedule, so each call pushes the first run
        // another 60 minutes out. Unlike the other methods, this one lets exceptions reach the
        // caller.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork( "systemMaintenance", ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, builder1.build());
    }
}
