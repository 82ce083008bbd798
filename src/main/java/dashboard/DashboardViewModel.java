/*
 * Holds the dashboard list as LiveData for DashboardFragment. Each getItems call queues
 * LoadItemsTask on the application executor and returns the same LiveData, which receives the
 * result later through postValue. The task keeps the alerts from SetupReminderCollector in their
 * given order and adds header rows made by createHeader.
 */
package dashboard;

import app.resources.StringIds;

import app.common.SetupReminderCollector;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.welnera.mdm.application.MdmApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class DashboardViewModel extends AndroidViewModel {

    private final MutableLiveData<List<DashboardItem>> items;

    public DashboardViewModel(@NonNull Application application) {
        super(application);
        this.items = new MutableLiveData<>();
    }

    /**
     * Returns at once, while the LiveData still holds the previous list; callers call it again
     * whenever they want a reload.
     */
    public LiveData<List<DashboardItem>> getItems() {
        final Executor executor = ((MdmApplication) getApplication()).executorService;
        executor.execute(new LoadItemsTask());
        return items;
    }

    private class LoadItemsTask implements Runnable {
        @Override
        public void run() {
            final Context context = getApplication();
            final SetupReminderCollector collector = new SetupReminderCollector(context);
            final List<DashboardItem> alerts = collector.getAlerts();
            String title;
            CharSequence resourceTitle;
            final List<DashboardItem> items = new ArrayList<>(alerts.size());

            // A header row goes before each run of items sharing the same type
            if (!alerts.isEmpty()) {
                // The first run of items gets a header even when its type has no title;
                // headerDefault is used in that case.
                DashboardItem previous = alerts.get(0);
                int previousType = previous.getType();

                resourceTitle = headerTitleFor(context, previousType);
                title = (resourceTitle == null) ? context.getString(StringIds.headerDefault) : resourceTitle.toString();

                items.add(createHeader(title));
                items.add(previous);

                for (int i = 1; i < alerts.size(); ++i) {
                    final DashboardItem item = alerts.get(i);
                    // Later runs whose type has no title get no header, so their rows follow on
                    // under the previous section. For example, types [9, 2, 2, 9] give: default
                    // header, 9, app-install header, 2, 2, 9.
                    if (previousType != item.getType()) {
                        resourceTitle = headerTitleFor(context, item.getType());
                        if (resourceTitle != null) {
                            items.add(createHeader(resourceTitle.toString()));
                        }
                    }
                    items.add(item);
                    previousType = item.getType();
                }
            }
            // postValue is needed because this runs on the executor thread; an empty alert list
            // posts an empty list, which makes the fragment finish its activity.
            DashboardViewModel.this.items.postValue(items);
        }

        /**
         * Header rows set only the subtitle and type 6, so their id stays 0 and their extras stay
         * null.
         */
        private DashboardItem createHeader(String title) {
            final DashboardItem item = new DashboardItem();
            item.setSubtitle(title);
            item.setType(6);
            return item;
        }

        /**
         * Only types 1, 2, 3, 4, 13 and 15 have section titles; every other value returns null.
         */
        private String headerTitleFor(Context context, int itemId) {
            switch (itemId) {
                case 1: {
                    return context.getString(StringIds.headerAccounts);
                }
                case 2: {
                    return context.getString(StringIds.headerAppInstall);
                }
                case 3: {
                    return context.getString(StringIds.headerAppUpdate);
                }
                case 4: {
                    return context.getString(StringIds.headerAppUninstall);
                }
                case 13: {
                    return context.getString(StringIds.headerVpn);
                }
                case 15: {
                    return context.getString(StringIds.headerWebClips);
                }
                default: {
                    return null;
                }
            }
        }
    }
}
