package app.ui.apps;

import resources.R;

import app.config.AppConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.welnera.mdm.work.OptionalConfigurationWorker;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;
import java.util.UUID;

/**
 * Details of one self-service web clip, found by its uuid in the activity's SelfServiceViewModel
 * list. Adding it queues the configuration's installation; the list then shows it as staged
 * (category 6) until the launcher has pinned it (category 3).
 */
public class ShortcutDetailsFragment extends Fragment {
    private SelfServiceViewModel viewModel;
    private AppConfig shortcut;

    private ImageView iconView;
    private TextView nameView;
    private TextView descriptionView;
    private TextView statusView;
    private ProgressBar progressBar;
    private Button addButton;

    /**
     * Only a failed installation shows a dialog, with the worker's message when it gave one.
     */
    private final Observer<WorkInfo> statusObserver = status -> {
        if (status != null && status.getState() == WorkInfo.State.FAILED) {
            String message = status.getOutputData().getString("com.welnera.mdm.OperationMessage");
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.titleInstallFailure)
                    .setMessage(message != null ? message : getString(R.string.messageConfigurationInstallFailed))
                    .setPositiveButton(R.string.buttonOk, null)
                    .show();
            addButton.setEnabled(true);
        }
    };

    private final Observer<List<AppConfig>> itemsObserver = items -> {
        String uuid = requireArguments().getString("uuid");
        for (AppConfig item : items) {
            if (item.configType == 2 && item.uuid != null && item.uuid.equals(uuid)) {
                bind(item);
                return;
            }
        }
    };

    public static ShortcutDetailsFragment newInstance(String uuid) {
        ShortcutDetailsFragment fragment = new ShortcutDetailsFragment();
        Bundle args = new Bundle();
        args.putString("uuid", uuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new ViewModelProvider(requireActivity()).get(SelfServiceViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shortcut_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        iconView = view.findViewById(R.id.shortcutIcon);
        nameView = view.findViewById(R.id.shortcutName);
        descriptionView = view.findViewById(R.id.shortcutDescription);
        statusView = view.findViewById(R.id.shortcutStatus);
        progressBar = view.findViewById(R.id.shortcutProgress);
        addButton = view.findViewById(R.id.shortcutAddButton);

        addButton.setOnClickListener(v -> addShortcut());

        viewModel.loadItems().observe(getViewLifecycleOwner(), itemsObserver);
    }

    private void bind(AppConfig item) {
        shortcut = item;
        iconView.setImageDrawable(item.icon);
        nameView.setText(item.name);
        descriptionView.setText(item.description);
        switch (item.category) {
            case 6:
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.statusAppStaged);
                progressBar.setVisibility(View.VISIBLE);
                addButton.setEnabled(false);
                break;
            case 3:
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(R.string.statusAppInstalled);
                progressBar.setVisibility(View.INVISIBLE);
                addButton.setEnabled(false);
                break;
            default:
                statusView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                addButton.setEnabled(true);
        }
    }

    private void addShortcut() {
        if (shortcut == null) {
            return;
        }
        // Disabled first so that a second tap cannot queue the same request twice.
        addButton.setEnabled(false);
        UUID id = OptionalConfigurationWorker.enqueueInstallConfiguration(requireContext(), shortcut.uuid);
        WorkManager.getInstance(requireContext())
                .getWorkInfoByIdLiveData(id)
                .observe(getViewLifecycleOwner(), statusObserver);
    }
}
