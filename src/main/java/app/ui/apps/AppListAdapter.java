/*
 * Feeds a RecyclerView with apps grouped into two headed sections, configType 3 first and
 * configType 2 second, and leaves other config types out. displayItems is the flattened list of
 * headers and rows that positions index, and setApps and the name filter rebuild it through
 * groupItems. Filtering is case-insensitive on the app name and runs through an Android Filter,
 * whose results replace displayItems and notify the adapter. Rows show name, icon and a status
 * chosen by config type and category, and a tap passes the app to the click listener.
 */
package app.ui.apps;

import app.config.AppConfig;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final ItemClickListener clickListener;
    /**
     * Headers and rows in display order; positions passed to the adapter methods index this list.
     */
    private List<ListItem> displayItems = new ArrayList<>();
    // Keep a reference to all apps for filtering
    private List<AppConfig> allApps = new ArrayList<>();
    /**
     * Last text given to setFilterText; setApps reapplies it when it is not empty.
     */
    private CharSequence filterText;

    /**
     * performFiltering runs on a worker thread and publishResults on the main thread, as Filter
     * arranges. An empty or null constraint keeps every app; otherwise the text is trimmed and
     * lower-cased, so "  Mail " matches the name "My Mail" because "my mail" contains "mail". Apps
     * with a null name drop out only while a filter is active.
     */
    private final Filter appFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<AppConfig> filteredList = new ArrayList<>();

            if (TextUtils.isEmpty(constraint)) {
               filteredList.addAll(allApps);
            } else {
                String filterPattern = constraint.toString().trim().toLowerCase(Locale.ROOT);

                for (AppConfig app : allApps) {
                    if (app.name != null && app.name.toLowerCase(Locale.ROOT).contains(filterPattern)) {
                        filteredList.add(app);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                displayItems.clear();
                // Grouping runs after filtering, so a section whose apps all fail the filter loses
                // its header too.
                displayItems.addAll(groupItems((List<AppConfig>) results.values));
                notifyDataSetChanged();
            }
        }
    };

    public AppListAdapter(Context context, ItemClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    /**
     * Either a header (view type 1, header text, app null) or an app row (view type 2, header
     * null).
     */
    public static class ListItem {
        public final int viewType;
        public final String header;
        public final AppConfig app;

        ListItem(int viewType, String header, AppConfig app) {
            this.viewType = viewType;
            this.header = header;
            this.app = app;
        }
    }

    // View type 1 is a section header, 2 an app row
    private List<ListItem> groupItems(List<AppConfig> apps) {
        // Two passes keep the input order within each section; a section with no apps gets no
        // header, and apps of other config types are dropped. For example, [A type 2, B type 3, C
        // type 2] becomes [textIsv header, B, textApp header, A, C].
        List<ListItem> items = new ArrayList<>();
        List<ListItem> selfServiceApps = new ArrayList<>();
        for (AppConfig app : apps) {
            if (app.configType == 3) {
                selfServiceApps.add(new ListItem(2, null, app));
            }
        }
        if (!selfServiceApps.isEmpty()) {
            items.add(new ListItem(1, context.getString(StringIds.textIsv), null));
            items.addAll(selfServiceApps);
        }

        List<ListItem> regularApps = new ArrayList<>();
        for (AppConfig app : apps) {
            if (app.configType == 2) {
                regularApps.add(new ListItem(2, null, app));
            }
        }
        if (!regularApps.isEmpty()) {
            items.add(new ListItem(1, context.getString(StringIds.textApp), null));
            items.addAll(regularApps);
        }
        return items;
    }

    /**
     * Filtering is asynchronous; the displayed rows change when publishResults runs.
     */
    public void setFilterText(CharSequence text){
        filterText = text;
        appFilter.filter(text);
    }

    /**
     * With an active filter the rebuild happens asynchronously and notifies; without one,
     * displayItems is regrouped at once and no change notification is sent here.
     */
    public void setApps(List<AppConfig> apps) {
        allApps = apps;
        if (!TextUtils.isEmpty(filterText)) {
            appFilter.filter(filterText);
        } else {
            displayItems = groupItems(allApps);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        /**
         * The inflated header layout's root view must itself be a TextView, since it is cast
         * directly.
         */
        public HeaderViewHolder(View view) {
            super(view);
            titleView = (TextView)view;
        }
    }

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView nameView;
        public final ImageView iconView;
        public final TextView statusView;
        public final ImageView actionIcon;
        public final ProgressBar progressBar;

        /**
         * Looks the row's child views up once so each bind reuses them.
         */
        public AppViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            nameView = itemView.findViewById(ViewIds.textViewAppName);
            statusView = itemView.findViewById(ViewIds.textViewAppStatus);
            iconView = itemView.findViewById(ViewIds.imageViewAppItemIcon);
            actionIcon = itemView.findViewById(ViewIds.imageViewAppAction);
            progressBar = itemView.findViewById(ViewIds.progressBarAppProcessing);
        }
    }

    public interface ItemClickListener {
        void onItemClick(AppConfig app);
    }

    /**
     * View type 1 gets the header layout; every other type gets the app row layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.headerItem, parent, false));
        } else {
            return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.appItem, parent, false));
        }
    }

    /**
     * Binds by the item's view type; a row item with a null app is left untouched.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ListItem item = displayItems.get(position);
        int viewType = item.viewType;
        if (viewType == 1) {
            ((HeaderViewHolder) holder).titleView.setText(item.header);
        } else if (viewType == 2) {
            AppConfig app = item.app;
            if (app != null) {
                AppViewHolder appViewHolder = (AppViewHolder) holder;
                // String.valueOf shows a null name as the text "null".
                appViewHolder.nameView.setText(String.valueOf(app.name));
                appViewHolder.iconView.setImageDrawable(app.icon);

                switch (app.configType) {
                    case 2:
                        bindPlainItem(appViewHolder, app);
                        break;

                    case 3:
                        bindAppItem(appViewHolder, app);
                        break;

                    default:
                        // An unknown config type only logs, leaving the recycled row's status,
                        // icon and bar as a previous bind set them.
                        Log.e("RecyclerView.Adapter", "Unknown configuration type");
                }

                // A new listener is set on every bind so a recycled row reports the app it now
                // shows.
                appViewHolder.rootView.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onItemClick(app);
                    }
                });
            }
        }
    }

    /**
     * Used for configType 2: category 6 shows the staged text with a progress bar, 3 shows the
     * description with the action icon, and any other category shows only the description.
     */
    private void bindPlainItem(AppViewHolder appViewHolder, AppConfig app) {
        int category = app.category;
        switch (category) {
            case 6:
                appViewHolder.statusView.setText(StringIds.statusAppStaged);
                appViewHolder.actionIcon.setVisibility(View.GONE);
                appViewHolder.progressBar.setVisibility(View.VISIBLE);
                break;
            case 3:
                appViewHolder.statusView.setText(app.description);
                appViewHolder.actionIcon.setVisibility(View.VISIBLE);
                appViewHolder.progressBar.setVisibility(View.GONE);
                break;
            default:
                appViewHolder.statusView.setText(app.description);
                appViewHolder.actionIcon.setVisibility(View.GONE);
                appViewHolder.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Used for configType 3; categories 1, 2, 4, 6 and 7 show a progress bar, while 3, 5 and the
     * rest show text without it.
     */
    private void bindAppItem(AppViewHolder appViewHolder, AppConfig app) {
        // Action icon and processing progress
        switch (app.category) {
            case 1:
                appViewHolder.statusView.setText(context.getString(StringIds.statusAppInstalled));
                appViewHolder.actionIcon.setVisibility(View.GONE);
                appViewHolder.progressBar.setVisibility(View.VISIBLE);
                break;

            case 2:
                appViewHolder.statusView.setText(context.getString(StringIds.statusAppProcessing));
                appViewHolder.actionIcon.setVisibility(View.GONE);
                appViewHolder.progressBar.setVisibility(View.VISIBLE);
                break;

            case 3:
                appViewHolder.statusView.setText(app.description);
                appViewHolder.actionIcon.setVisibility(View.VISIBLE);
                appViewHolder.progressBar.setVisibility(View.GONE);
                break;

            case 4:
                appViewHolder.statusView.setText(context.getString(StringIds.statusAppRemoving));
                appViewHolder.actionIcon.setVisibility(View.GONE);
                appViewHolder.progressBar.setVisibility(View.VISIBLE);
                break;

            // For category 5, managed selects the uninstall-failure text and shows the action
            // icon; otherwise the install-failure text is shown without the icon.
            case 5:
                if (app.managed) {
                    appViewHolder.statusView.setText(context.getString(StringIds.titleUninstallFailure));
                    appViewHolder.actionIcon.setVisibility(View.VISIBLE);
                } else {
                    appViewHolder.statusView.setText(context.getString(StringIds.titleInstallFailure));
                    appViewHolder.actionIcon.setVisibility(View.GONE);
                }
                appViewHolder.progressBar.setVisibility(View.GONE);
                break;

            case 6:
                // setText with an int resolves the string resource, giving the same text as the
                // context.getString calls above.
                appViewHolder.statusView.setText(StringIds.statusAppUninstalling);
                appViewHolder.actionIcon.setVisibility(View.GONE);
                appViewHolder.progressBar.setVisibility(View.VISIBLE);
                break;

            case 7:
                appViewHolder.statusView.setText(StringIds.statusAppUninstalled);
                appViewHolder.actionIcon.setVisibility(View.GONE);
                appViewHolder.progressBar.setVisibility(View.VISIBLE);
                break;

            default:
                appViewHolder.statusView.setText(app.description);
                appViewHolder.actionIcon.setVisibility(View.GONE);
                appViewHolder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * Returns 1 or 2 from the item, which decides the layout in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return displayItems.get(position).viewType;
    }
}
