/*
 * Shows one app from the activity-scoped SelfServiceViewModel list and starts install or uninstall
 * work for it through OptionalConfigurationWorker. The list observer finds the entry whose
 * addedTime equals the "appId" argument. On the application's executor it adds a system-app flag
 * and, for category 1, the manifest's created time, then posts bindApp to the main handler.
 * bindApp keeps the entry in app, may start download-progress tracking and calls updateView, which
 * maps category to status text, progress bar and button. While resumed, a local broadcast receiver
 * reloads the entry from the database on installation-status broadcasts and rebinds it, and failed
 * work shows a dialog.
 */
package app.ui.apps;

import app.config.AppConfig;
import app.config2.AppManifest;
import app.config2.ManagedAppStore;
import app.config2.MdmDatabaseHelper;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Data;

import com.welnera.mdm.application.MdmApplication;
import com.welnera.mdm.work.OptionalConfigurationWorker;

import java.util.List;
import java.util.UUID;

public class AppDetailFragment extends Fragment {
    /**
     * Scoped to the hosting activity, so it outlives this fragment; it supplies the app list and
     * download tracking, and onDestroy stops that tracking.
     */
    private SelfServiceViewModel viewModel;
    /**
     * Entry currently shown; it is null until the first bindApp, and while it is null updateView,
     * onActionClick and the receiver do nothing.
     */
    private AppConfig app;
    /**
     * True once observeProgress has started tracking a download; bindApp clears it for any
     * category other than 1, and the executor tasks skip refetching the created time while it is
     * set.
     */
    private boolean loading;

    private ImageView iconView;
    private ImageView warningIcon;
    private TextView titleView;
    private TextView subtitleView;
    private TextView descriptionView;
    private TextView statusView;
    private Button actionButton;
    private ProgressBar progressBar;

    /**
     * Handles only work that ended in FAILED; succeeded or cancelled work and null infos are
     * ignored. The worker's output names the action and may carry a message, which replaces the
     * default failure text in the dialog. An action other than install or uninstall shows nothing.
     */
    private final Observer<WorkInfo> statusObserver = status -> {
        if (status != null) {
            WorkInfo.State state = status.getState();
            if (state.isFinished() && WorkInfo.State.FAILED == state) {
                Data outputData = status.getOutputData();
                String action = outputData.getString("action");
                String message = outputData.getString("com.welnera.mdm.OperationMessage");

                if ("com.welnera.mdm.INSTALL_APP".equals(action)) {
                    String errorMessage = requireContext().getString(StringIds.msgInstallFailure);
                    new MaterialAlertDialogBuilder(requireContext())
                            .setTitle(StringIds.titleInstallFailure)
                            .setMessage(message != null ? message : errorMessage)
                            .setPositiveButton(StringIds.buttonOk, null)
                            .show();
                } else if ("com.welnera.mdm.UNINSTALL_APP".equals(action)) {
                    String errorMessage = requireContext().getString(StringIds.msgUninstallFailure);
                    new MaterialAlertDialogBuilder(requireContext())
                            .setTitle(StringIds.titleUninstallFailure)
                            .setMessage(message != null ? message : errorMessage)
                            .setPositiveButton(StringIds.buttonOk, null)
                            .show();
                }
            }
        }
    };

    /**
     * Runs on each emission of the view model's list; without arguments or an attached activity it
     * does nothing, and the slow lookups run on the application's executor.
     */
    private final Observer<List<AppConfig>> appsObserver = apps -> {
        if (getArguments() != null && getActivity() != null) {
            AppConfig item = findApp(apps, getArguments().getLong("appId"));
            // Rebinds only on a category change: a shown category 0 becoming 1 rebinds, while a
            // repeated 1 is skipped even if other fields changed. The first match binds whenever
            // app is still null.
            if (item != null && (app == null || app.category != item.category)) {
                MdmApplication application = (MdmApplication) getActivity().getApplicationContext();
                application.executorService.execute(() -> {
                    // selected carries the system-app flag that updateView case 3 uses for its
                    // status text and button.
                    item.selected = isSystemApp(application, item.identifier);
                    // Download in progress: fetch the id to follow its progress
                    if (item.category == 1 && !isLoading()) {
                        String packageName = item.identifier;
                        // Without a manifest, updatedTime keeps the value from the list, and
                        // bindApp tracks progress only if that value is positive.
                        AppManifest appManifest = new ManagedAppStore(application).getByPackageName(packageName);
                        if (appManifest != null) {
                            item.updatedTime = appManifest.getCreatedTime();
                        }
                    }

                    // Rechecked after the background work because the fragment may have been
                    // detached meanwhile; bindApp touches views, so it is posted to the main
                    // handler.
                    Context context = getActivity();
                    if (context != null) {
                        ((MdmApplication) context.getApplicationContext()).mainHandler.post(() -> bindApp(item));
                    }
                });
            }
        }
    };

    /**
     * Linear search matching addedTime against the id; the first match wins, and an empty list or
     * no match gives null, which the list observer ignores.
     */
    private AppConfig findApp(List<AppConfig> apps, long appId) {
        for (AppConfig app : apps) {
            if (app.addedTime == appId) {
                return app;
            }
        }

        return null;
    }

    /**
     * Looks the package up in the package manager, and a package that is not installed gives
     * false. FLAG_SYSTEM is the bit value 1, so the masked flags equal 1 exactly when that bit is
     * set.
     */
    private boolean isSystemApp(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    /**
     * Refreshes the shown entry when an installation-status broadcast arrives, working on the
     * application's executor because it reads the database and the manifest store.
     */
    class InstallStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && app != null) {
                String action = intent.getAction();
                if ("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS".equals(action)) {
                    // The bound entry's uuid is captured here, so the database lookup refers to
                    // the entry shown when the broadcast arrived even if app is rebound meanwhile.
                    String packageName = app.uuid;
                    MdmApplication application = (MdmApplication) context.getApplicationContext();
                    application.executorService.execute(() -> {
                        AppConfig item = MdmDatabaseHelper.getInstance(application).getDelegate().getByUuid(packageName);
                        if (item != null) {
                            AppManifest appManifest = new ManagedAppStore(application).getByPackageName(item.identifier);
                            if (appManifest != null) {
                                // Manifest state replaces the stored category, and the system flag
                                // is refreshed with it; the created time is only fetched while no
                                // download is being tracked.
                                item.category = appManifest.getState();
                                item.selected = isSystemApp(application, item.identifier);
                                if (item.category == 1 && !isLoading()) {
                                    item.updatedTime = appManifest.getCreatedTime();
                                }
                            } else {
                                // No manifest means category 0, so updateView shows an enabled
                                // install button.
                                item.category = 0;
                            }

                            if (getActivity() != null) {
                                ((MdmApplication) context.getApplicationContext()).mainHandler.post(() -> bindApp(item));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * One instance, so the object unregistered in onPause is the one registered in onResume.
     */
    private final BroadcastReceiver installReceiver = new InstallStatusReceiver();

    /**
     * The id is stored under "appId", the key the list observer reads to match an entry's
     * addedTime.
     */
    public static AppDetailFragment newInstance(long appId) {
        AppDetailFragment fragment = new AppDetailFragment();
        Bundle args = new Bundle();
        args.putLong("appId", appId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        viewModel = new ViewModelProvider(requireActivity()).get(SelfServiceViewModel.class);
        // Orientation stays locked while this fragment exists; onDestroy restores
        // SCREEN_ORIENTATION_UNSPECIFIED.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.appDetails, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewModel.stopTracking();
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override public void onPause() {
        super.onPause();
        // The receiver listens only between onResume and onPause; broadcasts sent while paused are
        // missed, and onResume redraws from the last bound entry.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(installReceiver);
    }

    @Override public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS");
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(installReceiver, intentFilter);
        updateView();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up before the list is observed, because bindApp and updateView use them
        // without null checks.
        iconView = view.findViewById(ViewIds.imageViewAppIcon);
        warningIcon = view.findViewById(ViewIds.imageViewWarning);
        titleView = view.findViewById(ViewIds.textViewAppTitle);
        subtitleView = view.findViewById(ViewIds.textViewAppSubtitle);
        descriptionView = view.findViewById(ViewIds.textViewAppDescription);
        // Enable scrolling
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        actionButton = view.findViewById(ViewIds.buttonAppAction);
        progressBar = view.findViewById(ViewIds.progressBarAppAction);
        statusView = view.findViewById(ViewIds.textViewAppActionStatus);

        actionButton.setOnClickListener(v -> onActionClick());

        // Observed with the view lifecycle, so binding stops when the view is destroyed; LiveData
        // also delivers its current value at once, which triggers the first bind.
        viewModel.loadItems().observe(getViewLifecycleOwner(), appsObserver);
    }

    /**
     * Read by the executor tasks to decide whether to fetch the manifest's created time.
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * Stores the entry, then picks the progress state: category 1 with a positive updatedTime
     * starts tracking and sets loading; category 1 with updatedTime 0 leaves loading and the bar
     * as they were; any other category clears loading. For example, category 1 with updatedTime 0
     * shows category 1's status without tracking.
     */
    public void bindApp(AppConfig item) {
        app = item;
        if (item.category == 1 && item.updatedTime > 0) {
            observeProgress(item.updatedTime);
        } else if (item.category != 1) {
            setLoading(false);
        }
        updateView();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Scales the reported value by 100 and truncates, so 0.427 sets 42; updates are dropped while
     * the bar is hidden.
     */
    public final Observer<Double> progressObserver = progress -> {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setProgress((int) (progress * 100));
        }
    };

    /**
     * Resets the bar to 0, observes the download identified by updatedTime for the view's
     * lifetime, then marks loading so the executor tasks stop refetching that id.
     */
    public void observeProgress(long updatedTime) {
        progressBar.setProgress(0);
        viewModel.trackDownload(updatedTime)
                .observe(getViewLifecycleOwner(), progressObserver);

        setLoading(true);
    }

    /**
     * Does nothing until an entry is bound; every call sets all status views from scratch, so
     * repeated calls give the same result.
     */
    public void updateView() {
        if (app != null) {
            // Status, progress and action button per installation state
            switch (app.category) {
                case 0:
                    statusView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setText(StringIds.buttonInstall);
                    actionButton.setEnabled(true);
                    warningIcon.setVisibility(View.GONE);
                    break;

                // Only category 1 uses a determinate bar, filled by progressObserver; the button
                // stays disabled during the download.
                case 1:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(StringIds.statusAppInstalled);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(false);
                    actionButton.setEnabled(false);
                    actionButton.setText(StringIds.buttonInstall);
                    warningIcon.setVisibility(View.GONE);
                    break;

                // Categories 2, 4, 6 and 7 are busy states with an indeterminate bar and a
                // disabled button; they differ only in status text and button label.
                case 2:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(StringIds.statusAppProcessing);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    actionButton.setText(StringIds.buttonInstall);
                    actionButton.setEnabled(false);
                    warningIcon.setVisibility(View.GONE);
                    break;

                case 4:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(StringIds.statusAppRemoving);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    actionButton.setText(StringIds.buttonUninstall);
                    actionButton.setEnabled(false);
                    warningIcon.setVisibility(View.GONE);
                    break;

                case 6:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(StringIds.statusAppUninstalling);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    actionButton.setText(StringIds.buttonInstall);
                    actionButton.setEnabled(false);
                    warningIcon.setVisibility(View.GONE);
                    break;

                case 7:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(StringIds.statusAppUninstalled);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    actionButton.setText(StringIds.buttonUninstall);
                    actionButton.setEnabled(false);
                    warningIcon.setVisibility(View.GONE);
                    break;

                // Category 8 hides the bar and enables the install button, which onActionClick
                // treats like category 0 to retry.
                case 8:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(StringIds.statusAppError);
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setText(StringIds.buttonInstall);
                    actionButton.setEnabled(true);
                    warningIcon.setVisibility(View.GONE);
                    break;
                // Category 3 shows the warning icon; for a system app (selected) the status uses
                // statusAppSystemUsing and the button is disabled, otherwise the button allows
                // uninstall.
                case 3:
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(app.selected ? StringIds.statusAppSystemUsing : StringIds.statusAppSystemStopped);
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setEnabled(!app.selected);
                    actionButton.setText(StringIds.buttonUninstall);
                    warningIcon.setVisibility(View.VISIBLE);
                    break;
                // Other categories, including 5, label the button by managed, matching the install
                // or uninstall that onActionClick enqueues for category 5.
                default:
                    if (app.managed) {
                        actionButton.setText(StringIds.buttonUninstall);
                    } else {
                        actionButton.setText(StringIds.buttonInstall);
                    }
                    statusView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    actionButton.setEnabled(true);
                    warningIcon.setVisibility(View.GONE);
            }

            iconView.setImageDrawable(app.icon);
            titleView.setText(app.name);
            subtitleView.setText(app.description);
            String description = app.information;
            // A null information string leaves the previous description text in place.
            if (description != null) {
                // HTML parsing treats newlines as spaces, so on API 24 and later they are turned
                // into <br /> first; the older branch passes the text unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    descriptionView.setText(Html.fromHtml(description.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    descriptionView.setText(Html.fromHtml(description));
                }
            }
        }
    }

    /**
     * Chooses the work from the category: 0 and 8 install, 3 uninstalls, and 5 uninstalls when
     * managed and installs otherwise; any other category returns without enqueuing. The button is
     * disabled before enqueueing to block repeated taps and is re-enabled only by a later
     * updateView.
     */
    public void onActionClick() {
        if (app != null) {
            UUID uuid;
            switch (app.category) {
                case 0:
                case 8:
                    actionButton.setEnabled(false);
                    uuid = OptionalConfigurationWorker.enqueueInstallApp(requireContext(), app.identifier);
                    break;

                case 5:
                    if (app.managed) {
                        actionButton.setEnabled(false);
                        uuid = OptionalConfigurationWorker.enqueueUninstallApp(requireContext(), app.identifier);
                    } else {
                        actionButton.setEnabled(false);
                        uuid = OptionalConfigurationWorker.enqueueInstallApp(requireContext(), app.identifier);
                    }
                    break;

                case 3:
                    actionButton.setEnabled(false);
                    uuid = OptionalConfigurationWorker.enqueueUninstallApp(requireContext(), app.identifier);
                    break;

                default:
                    return;
            }

            // The returned work id is observed so that a failure opens the dialog in
            // statusObserver.
            WorkManager.getInstance(requireContext())
                    .getWorkInfoByIdLiveData(uuid)
                    .observe(getViewLifecycleOwner(), statusObserver);
        }
    }
}
