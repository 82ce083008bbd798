/*
 * Turns the pending items that SetupReminderCollector reports into notifications, through one
 * shared instance that holds the application context. syncNotifications gathers and filters the
 * items and sends a local status broadcast. It then cancels notifications or posts one per item,
 * choosing the NotificationHelper method by item type. A flag readable through isRunning is set by
 * callers and cleared when a sync starts.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import app.resources.StringIds;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import dashboard.DashboardItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class NotificationSync {

    /**
     * Keeps the application context, so the shared instance does not hold on to the Activity or
     * Service that first asked for it.
     */
    private final Context appContext;
    private static NotificationSync instance;
    private boolean running;

    private NotificationSync(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Created lazily on the first call; contexts passed on later calls are ignored.
     */
    public static NotificationSync getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationSync(context);
        }
        return instance;
    }

    /**
     * Drops items of type 11 in place; removing through the iterator avoids a
     * ConcurrentModificationException.
     */
    private void removeHidden(List<DashboardItem> items) {
        Iterator<DashboardItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getType() == 11) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns a new list in reverse order and leaves the input unchanged.
     */
    private List<DashboardItem> reverse(List<DashboardItem> items) {
        List<DashboardItem> reversed = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0; i--) {
            reversed.add(items.get(i));
        }
        return reversed;
    }

    /**
     * False only when exactly one notification is active and its id is 1; an empty tray gives
     * true, so posting goes ahead.
     */
    private boolean hasOtherNotifications(List<StatusBarNotification> notifications) {
        if (notifications.size() == 1) {
            return notifications.get(0).getId() != 1;
        }
        return true;
    }

    public void syncNotifications() {
        running = false;
        // The collector's list is reversed, so its last item is posted first.
        List<DashboardItem> items = reverse(new SetupReminderCollector(appContext).getAlerts());
        removeHidden(items);

        LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                new Intent("com.welnera.mdm.ACTION_PROFILE_STATUS_UPDATED"));

        PermissionHelper.requestNotificationPermission(appContext);
        NotificationHelper.createChannels(appContext);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appContext);
        List<StatusBarNotification> notifications = notificationManager.getActiveNotifications();
        int total = items.size();

        // With no items, every notification except those with id 1 is cancelled, and the return
        // skips the timestamp update.
        if (total == 0) {
            for (StatusBarNotification notification : notifications) {
                if (notification.getId() != 1) {
                    notificationManager.cancel(notification.getTag(), notification.getId());
                }
            }
            return;
        }

        if (hasOtherNotifications(notifications)) {
            // When shouldNotify reports false (night, or a recent post), every item is posted
            // silently.
            boolean silent = !NotificationHelper.shouldNotify(appContext);

            for (DashboardItem item : items) {
                switch (item.getType()) {
                    // Types 1 and 19 both go to showNewAccountNotification and differ only in the
                    // title string.
                    case 1:
                        NotificationHelper.showNewAccountNotification(
                                appContext,
                                appContext.getString(StringIds.new_account_title),
                                item.getExtras(),
                                silent
                        );
                        break;
                    case 2:
                    case 3:
                        // Items with an empty description are skipped, because the description is
                        // the notification's tag.
                        if (!TextUtils.isEmpty(item.getDescription())) {
                            NotificationHelper.showGeneralNotification(
                                    appContext,
                                    item.getTitle(),
                                    item.getDescription(),
                                    silent
                            );
                        }
                        break;
                    case 4:
                        if (!TextUtils.isEmpty(item.getDescription())) {
                            NotificationHelper.showTaskCountNotification(
                                    appContext,
                                    item.getTitle(),
                                    item.getDescription(),
                                    silent
                            );
                        }
                        break;
                    case 17:
                        NotificationHelper.showGeneralAlert(appContext);
                        break;
                    case 19:
                        NotificationHelper.showNewAccountNotification(
                                appContext,
                                appContext.getString(StringIds.pending_account_title),
                                item.getExtras(),
                                silent
                        );
                        break;
                    default:
                        NotificationHelper.showItemNotification(appContext, item, silent);
                        break;
                }
            }

            // More than two items adds a group summary: 3 items posts a summary that counts 3.
            if (total > 2) {
                NotificationHelper.showConfigurationsCount(appContext, total);
            }
        }

        // The time is recorded whenever items exist, even when hasOtherNotifications blocked
        // posting.
        NotificationHelper.setLastNotificationTime(
                appContext,
                Calendar.getInstance().getTimeInMillis()
        );
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }
}
