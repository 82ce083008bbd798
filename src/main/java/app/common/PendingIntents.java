/*
 * Creates PendingIntents with an explicit mutability flag, which API 31 and later require.
 * Activity intents are always made immutable. Broadcast intents are made mutable on API 31+ and
 * left with the caller's flags below that.
 */
package app.common;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class PendingIntents {

    public static PendingIntent createActivities(
            Context context,
            int requestCode,
            Intent[] intents,
            int flags
    ) {
        // FLAG_IMMUTABLE is added to the caller's flags, so a sender cannot fill in the intents'
        // contents.
        return PendingIntent.getActivities(
                context,
                requestCode,
                intents,
                flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static PendingIntent createActivity(
            Context context,
            int requestCode,
            Intent intent,
            int flags
    ) {
        return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                flags | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static PendingIntent createBroadcast(
            Context context,
            int requestCode,
            Intent intent,
            int flags
    ) {
        // FLAG_MUTABLE exists only from API 31; it lets the system add result extras, such as
        // PackageInstaller's status, to the broadcast intent.
        if (Build.VERSION.SDK_INT >= 31) {
            return PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    flags | PendingIntent.FLAG_MUTABLE
            );
        }
        // Below API 31 the caller's flags pass through unchanged.
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }
}
