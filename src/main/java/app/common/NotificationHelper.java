/*
 * Builds and posts the app's notifications on three channels: "policyCompliance" (high
 * importance), "general" (default) and "serviceNotification" (low). It also keeps the time of the
 * last post in the "SystemState" preferences, and gives a throttle check that combines a daytime
 * window with a five-minute gap. Alerts posted under the tag "alerts" usually clear the whole tray
 * first and record the post time. Per-item notifications share one group key and take a silent
 * flag from the caller. Each notification is identified by its tag and id pair, so posting the
 * same pair again replaces the earlier one.
 */
package app.common;

import app.config.DevicePolicyUtils;
import app.resources.DrawableIds;
import app.resources.PluralIds;
import app.resources.StringIds;
import dashboard.DashboardItem;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.welnera.mdm.ui.NewAccountActivity;
import com.welnera.mdm.ui.alerts.UserTasksActivity;

import java.util.Calendar;
import java.util.List;

/**
 * Lint's MissingPermission check is switched off for the whole class; before several posts,
 * POST_NOTIFICATIONS is asked for through PermissionHelper.requestNotificationPermission.
 */
@SuppressLint("MissingPermission")
public class NotificationHelper {

    /**
     * Called before most posts; re-registering an existing channel id does not reset the
     * importance the user has chosen for it.
     */
    public static void createChannels(Context context) {
        // Channels exist only from API 26; below that, the channel id passed to the builders is
        // ignored and the builder priority governs.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // With no NotificationManager available, no channels are created and later posts still use
        // their channel ids.
        if (manager == null) {
            return;
        }

        NoOp.run();

        // The id "policyCompliance" must match the builders in showPolicyAlert, showPasswordAlert
        // and showPasswordPolicyAlert, and high importance lets those alerts appear as heads-up.
        NotificationChannel policyChannel = ChannelFactory.createChannel(
                "policyCompliance",
                context.getString(StringIds.policy_compliance_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        policyChannel.setShowBadge(true);
        manager.createNotificationChannel(policyChannel);

        NoOp.run();

        // The "general" channel carries the per-item, group summary, new account and uninstall
        // notifications.
        NotificationChannel generalChannel = ChannelFactory.createChannel(
                "general",
                context.getString(StringIds.general_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        generalChannel.setShowBadge(true);
        manager.createNotificationChannel(generalChannel);

        NoOp.run();

        // Low importance makes the "serviceNotification" channel's posts quiet;
        // buildServiceNotification and buildStatusNotification build on it.
        manager.createNotificationChannel(
                ChannelFactory.createChannel(
                        "serviceNotification",
                        context.getString(StringIds.service_channel_name),
                        NotificationManager.IMPORTANCE_LOW
                )
        );
    }

    /**
     * Returns a built notification without posting it; the caller's title is set only as the
     * content text, with no title line.
     */
    public static Notification buildServiceNotification(Context context, String title) {
        createChannels(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "serviceNotification");
        builder.setContentText(title);
        builder.setSmallIcon(DrawableIds.notification_icon);
        return builder.build();
    }

    public static Notification buildStatusNotification(Context context) {
        // Same shape as buildServiceNotification, but it asks for the notification permission
        // first and uses a fixed text.
        PermissionHelper.requestNotificationPermission(context);
        createChannels(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "serviceNotification");
        builder.setContentText(context.getString(StringIds.service_notification_text));
        builder.setSmallIcon(DrawableIds.notification_icon);
        return builder.build();
    }

    /**
     * Uses the device's local time zone, and both ends are inclusive: 21:59 gives true, 22:00
     * gives false, 08:59 gives false.
     */
    public static boolean isDaytime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 9 && hour <= 21;
    }

    public static long getLastNotificationTime(Context context) {
        // While isUserUnlocked reports false the preferences are not read and 0 is returned; 0 is
        // also returned when no time has ever been stored.
        if (!DevicePolicyUtils.isUserUnlocked(context)) {
            return 0L;
        }

        SharedPreferences preferences = context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
        return preferences.getLong("lastNotificationTime", 0L);
    }

    /**
     * Cancels each active notification of this app whose id is not 1, whatever its tag, so the
     * "alerts"/1 password alerts and the per-description general notifications stay.
     */
    public static void clearNotifications(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        List<StatusBarNotification> notifications = manager.getActiveNotifications();

        for (StatusBarNotification notification : notifications) {
            if (notification.getId() != 1) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    public static void setLastNotificationTime(Context context, long timeMillis) {
        // No write happens while the user is locked, so a later read still returns the older value
        // or 0. apply() writes in the background.
        if (!DevicePolicyUtils.isUserUnlocked(context)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("SystemState", Context.MODE_PRIVATE);
        preferences.edit().putLong("lastNotificationTime", timeMillis).apply();
    }

    /**
     * Both conditions must hold; outside 09:00 to 21:59 the result is false whatever time is
     * stored.
     */
    public static boolean shouldNotify(Context context) {
        long now = Calendar.getInstance().getTimeInMillis();
        return isDaytime() && TimeUtils.minutesBetween(now, getLastNotificationTime(context)) >= 5;
    }

    public static void showPolicyAlert(Context context, String title, String text) {
        PermissionHelper.requestNotificationPermission(context);
        createChannels(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "policyCompliance");
        builder.setSmallIcon(DrawableIds.notification_icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        // Priority and defaults (sound, vibration, lights) decide how the alert behaves below API
        // 26, where channel importance does not apply.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        // Tapping opens UserTasksActivity; FLAG_ACTIVITY_NEW_TASK is needed because the start
        // comes from outside any Activity.
        Intent userTasksIntent = new Intent(context, UserTasksActivity.class);
        userTasksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(userTasksIntent);
        // Request code 0 and an equal intent are also used by the other UserTasksActivity
        // notifications, so they all resolve to one PendingIntent that FLAG_UPDATE_CURRENT
        // refreshes.
        builder.setContentIntent(
                PendingIntents.createActivities(
                        context,
                        0,
                        stackBuilder.getIntents(),
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
        );

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // cancelAll clears every notification of the app, including the id 1 ones, so this alert
        // is left alone in the tray.
        manager.cancelAll();
        // Among the "alerts" tag, id 2 is this alert, id 1 the password alerts, id 0 the general
        // alert and id 3 the uninstall prompt.
        manager.notify("alerts", 2, builder.build());

        // Storing the post time makes the next shouldNotify call measure its gap from this alert.
        setLastNotificationTime(context, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Neither the permission request nor createChannels is called here, so on API 26+ the
     * "general" channel must already exist; syncNotifications creates it before calling.
     */
    public static void showGeneralNotification(Context context, String title, String description, boolean silent) {
        Intent userTasksIntent = new Intent(context, UserTasksActivity.class);
        userTasksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(userTasksIntent);
        PendingIntent pendingIntent = PendingIntents.createActivities(
                context,
                0,
                stackBuilder.getIntents(),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // An empty or null title falls back to the description: a title of "" with a description
        // of "VPN" gives the subject "VPN".
        String subject = TextUtils.isEmpty(title) ? description : title;
        String text = context.getString(StringIds.configuration_notification_text, subject);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
        builder.setContentTitle(context.getString(StringIds.configuration_notification_title));
        builder.setContentText(text);
        // BigTextStyle shows the full text when the notification is expanded, instead of one
        // cut-off line.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setSmallIcon(DrawableIds.notification_icon);
        builder.setContentIntent(pendingIntent);
        // The group key is shared with the task count, new account and item notifications, and
        // with the summary that showConfigurationsCount posts.
        builder.setGroup("com.welnera.mdm.configurations");
        builder.setSilent(silent);

        // The tag is the description and the id is 1, so there is one notification per distinct
        // description. Because the id is 1, clearNotifications leaves these in place.
        NotificationManagerCompat.from(context).notify(description, 1, builder.build());
    }

    /**
     * Built like showGeneralNotification, but it takes its text from the uninstall strings and
     * posts under id 0.
     */
    public static void showTaskCountNotification(Context context, String title, String description, boolean silent) {
        Intent userTasksIntent = new Intent(context, UserTasksActivity.class);
        userTasksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(userTasksIntent);
        PendingIntent pendingIntent = PendingIntents.createActivities(
                context,
                0,
                stackBuilder.getIntents(),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        String subject = TextUtils.isEmpty(title) ? description : title;
        String text = context.getString(StringIds.uninstall_notification_text, subject);
        // Quantity 1 with the format argument 1 selects the singular plural form and fills its
        // count placeholder with 1.
        String summary = context.getResources().getQuantityString(PluralIds.uninstall_notification_title, 1, 1);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
        builder.setContentTitle(summary);
        builder.setContentText(text);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setSmallIcon(DrawableIds.notification_icon);
        builder.setContentIntent(pendingIntent);
        builder.setGroup("com.welnera.mdm.configurations");
        builder.setSilent(silent);

        // Id 0 keeps this apart from a general notification with the same description, which uses
        // id 1, so both can be shown at once.
        NotificationManagerCompat.from(context).notify(description, 0, builder.build());
    }

    public static void showPasswordAlert(Context context) {
        PermissionHelper.requestNotificationPermission(context);
        createChannels(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "policyCompliance");
        builder.setSmallIcon(DrawableIds.notification_icon);
        builder.setContentTitle(context.getString(StringIds.password_alert_title));
        builder.setContentText(context.getString(StringIds.password_alert_text));

        // On API 24+ a profile owner gets ACTION_SET_NEW_PARENT_PROFILE_PASSWORD, which sets the
        // password outside the profile; every other case gets ACTION_SET_NEW_PASSWORD.
        String action = Build.VERSION.SDK_INT >= 24 && DevicePolicyUtils.isProfileOwner(context)
                ? DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD
                : DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
        Intent passwordIntent = new Intent(action);
        passwordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 is reused here, but the intent's action differs from the
        // UserTasksActivity intents, so this is a separate PendingIntent.
        builder.setContentIntent(
                PendingIntents.createActivity(
                        context,
                        0,
                        passwordIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
        );
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancelAll();
        // Posting "alerts"/1 replaces any earlier password alert, and because its id is 1 it
        // survives clearNotifications.
        manager.notify("alerts", 1, builder.build());

        setLastNotificationTime(context, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Unlike the other alerts, this one neither clears the tray nor asks for the permission or the
     * channels, and it joins no group.
     */
    public static void showGeneralAlert(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
        String description = context.getString(StringIds.general_alert_text);

        builder.setSmallIcon(DrawableIds.notification_icon);
        builder.setContentTitle(context.getString(StringIds.general_alert_title));
        builder.setContentText(description);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));

        Intent userTasksIntent = new Intent(context, UserTasksActivity.class);
        userTasksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(userTasksIntent);
        builder.setContentIntent(
                PendingIntents.createActivities(
                        context,
                        0,
                        stackBuilder.getIntents(),
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
        );

        // Posted as "alerts"/0; a later cancelAll from another alert removes it.
        NotificationManagerCompat.from(context).notify("alerts", 0, builder.build());
        setLastNotificationTime(context, Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Posts the group summary for the shared configurations group, always silently, under the
     * fixed pair "configurations"/10, so each call replaces the previous summary.
     */
    public static void showConfigurationsCount(Context context, int count) {
        Intent userTasksIntent = new Intent(context, UserTasksActivity.class);
        userTasksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(userTasksIntent);
        PendingIntent pendingIntent = PendingIntents.createActivities(
                context,
                0,
                stackBuilder.getIntents(),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The count picks the plural form and also fills the number: for 3 it uses the "other"
        // form in English with 3 inserted.
        String summary = context.getResources().getQuantityString(PluralIds.configurations_count, count, count);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
        builder.setSmallIcon(DrawableIds.notification_icon);
        builder.setContentTitle(summary);
        builder.setContentText(context.getString(StringIds.configurations_summary_text));
        builder.setContentIntent(pendingIntent);
        builder.setGroup("com.welnera.mdm.configurations");
        builder.setGroupSummary(true);
        // setNumber passes the same count on, and it can be shown as the item count on the badge.
        builder.setNumber(count);
        builder.setSilent(true);

        NotificationManagerCompat.from(context).notify("configurations", 10, builder.build());
    }

    /**
     * Same as showPasswordAlert except that strict selects a different title; both post
     * "alerts"/1, so each replaces the other.
     */
    public static void showPasswordPolicyAlert(Context context, boolean strict) {
        PermissionHelper.requestNotificationPermission(context);
        createChannels(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "policyCompliance");
        builder.setSmallIcon(DrawableIds.notification_icon);

        if (strict) {
            builder.setContentTitle(context.getString(StringIds.strict_password_alert_title));
        } else {
            builder.setContentTitle(context.getString(StringIds.password_alert_title));
        }

        builder.setContentText(context.getString(StringIds.password_alert_text));

        String action = Build.VERSION.SDK_INT >= 24 && DevicePolicyUtils.isProfileOwner(context)
                ? DevicePolicyManager.ACTION_SET_NEW_PARENT_PROFILE_PASSWORD
                : DevicePolicyManager.ACTION_SET_NEW_PASSWORD;
        Intent passwordIntent = new Intent(action);
        passwordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        builder.setContentIntent(
                PendingIntents.createActivity(
                        context,
                        0,
                        passwordIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
        );
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancelAll();
        manager.notify("alerts", 1, builder.build());

        setLastNotificationTime(context, Calendar.getInstance().getTimeInMillis());
    }

    public static void showNewAccountNotification(
            Context context,
            String title,
            Bundle extras,
            boolean silent
    ) {
        Intent newAccountIntent = new Intent(context, NewAccountActivity.class);
        // setFlags replaces all flags with FLAG_ACTIVITY_NO_HISTORY, so the activity is not kept
        // in the back stack once the user leaves it.
        newAccountIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The whole extras bundle, mail address included, is handed to NewAccountActivity.
        newAccountIntent.putExtras(extras);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(newAccountIntent);
        // The request code comes from the mail address, the notification's tag, so each account's
        // notification has a PendingIntent of its own; FLAG_UPDATE_CURRENT refreshes its extras.
        String tag = extras.getString("com.welnera.mdm.MAIL_ADDRESS");
        PendingIntent pendingIntent = PendingIntents.createActivities(
                context,
                String.valueOf(tag).hashCode(),
                stackBuilder.getIntents(),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        String description = context.getString(StringIds.new_account_notification_text);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));
        builder.setSmallIcon(DrawableIds.notification_icon);
        // Only this notification dismisses itself when tapped.
        builder.setAutoCancel(true);
        builder.setGroup("com.welnera.mdm.configurations");
        builder.setSilent(silent);

        // With no mail address the PendingIntent is still created but nothing is posted; different
        // addresses give separate notifications, all under id 0.
        if (tag != null) {
            NotificationManagerCompat.from(context).notify(tag, 0, builder.build());
        }
    }

    /**
     * The tag is the item type as text and the id is the item id cast to int: type 5 with id 42
     * posts as "5"/42, so items of one type with different ids show side by side.
     */
    public static void showItemNotification(Context context, DashboardItem item, boolean silent) {
        Intent userTasksIntent = new Intent(context, UserTasksActivity.class);
        userTasksIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(userTasksIntent);
        PendingIntent pendingIntent = PendingIntents.createActivities(
                context,
                0,
                stackBuilder.getIntents(),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(item.getTitle());
        builder.setContentText(item.getSubtitle());
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(item.getSubtitle()));
        builder.setSmallIcon(DrawableIds.notification_icon);
        builder.setGroup("com.welnera.mdm.configurations");
        builder.setSilent(silent);

        NotificationManagerCompat.from(context).notify(String.valueOf(item.getType()), (int) item.getId(), builder.build());
    }

    public static void showUninstallPrompt(Context context) {
        // ACTION_DELETE with a "package:" URI for this app's own package opens the system's
        // uninstall confirmation for the app itself.
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE);
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        uninstallIntent.setData(Uri.parse("package:" + context.getPackageName()));

        PendingIntent pendingIntent = PendingIntents.createActivity(
                context,
                0,
                uninstallIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        PermissionHelper.requestNotificationPermission(context);
        createChannels(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
        builder.setContentIntent(pendingIntent);
        // No format arguments are passed here, so any count placeholder in the plural text is not
        // filled.
        builder.setContentTitle(context.getResources().getQuantityString(PluralIds.uninstall_notification_title, 1));

        PackageManager pm = context.getPackageManager();
        // The app label comes from PackageManager and fills the uninstall text.
        String appName = pm.getApplicationLabel(context.getApplicationInfo()).toString();

        builder.setContentText(context.getString(StringIds.uninstall_notification_text, appName));
        builder.setSmallIcon(DrawableIds.notification_icon);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // The tray is cleared before "alerts"/3 is posted; unlike the other alerts, this prompt
        // does not record a notification time.
        manager.cancelAll();
        manager.notify("alerts", 3, builder.build());
    }
}
