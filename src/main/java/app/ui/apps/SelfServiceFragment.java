/*
 * Shows the self-service list of apps and shortcuts in a RecyclerView, fed by LiveData from the
 * activity-scoped SelfServiceViewModel. onCreate starts a server sync and sets pendingAnimation.
 * Because of that flag, the first view shows a progress bar that cross-fades to the list when
 * dataObserver receives the first data. The toolbar search box filters the adapter on every
 * change, and pull-to-refresh starts another sync. Tapping a row replaces the fragment container
 * with a shortcut or app detail screen and adds the change to the back stack.
 */
package app.ui.apps;

import app.config.AppConfig;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ViewIds;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welnera.mdm.ui.selfservice.SelfServiceActivity;

import java.util.List;

/**
 * The adapter calls back into onItemClick with the tapped AppConfig.
 */
public class SelfServiceFragment extends Fragment implements AppListAdapter.ItemClickListener {

    /**
     * Built once in the constructor and reused for each new view. It uses refreshLayout and
     * recyclerView, which are only assigned in onViewCreated, so it must not be observed before
     * that method has run.
     */
    private final Observer<List<AppConfig>> dataObserver;

    private SelfServiceViewModel viewModel;

    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    
    /**
     * Starts at 500 ms and is replaced in onViewCreated by the platform's long animation time.
     */
    private int animDuration;

    /**
     * Read from the "column-count" argument in onCreate; a value of 1 or less gives a linear list,
     * and anything larger gives a grid with that many columns.
     */
    private int columnCount = 1;

    /**
     * Set to true in onCreate and cleared on the first data delivery, so the fade-in runs once per
     * fragment instance. A view rebuilt later, for example when returning from a detail screen,
     * skips the progress bar and shows the list at once.
     */
    private boolean pendingAnimation;

    @SuppressLint("NotifyDataSetChanged")
    public SelfServiceFragment() {

        animDuration = 500;

        // Every delivery stops a running pull-to-refresh spinner and replaces the adapter's whole
        // list, which is why it calls the full notifyDataSetChanged.
        dataObserver = configs -> {
            if (pendingAnimation) {
                showContent();
                pendingAnimation = false;
            }
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            AppListAdapter adapter = (AppListAdapter) recyclerView.getAdapter();
            // onViewCreated sets the adapter before it starts observing, so this null check only
            // matters if no adapter was ever set.
            if (adapter != null) {
                adapter.setApps(configs);
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * The column count travels in the arguments bundle, so it survives fragment recreation;
     * onCreate reads it back.
     */
    public static SelfServiceFragment newInstance(int columnCount) {
        SelfServiceFragment fragment = new SelfServiceFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(AppConfig config) {
        // 2 = shortcut, 3 = app
        switch (config.configType) {
            // Shortcut rows open ShortcutDetailsFragment keyed by uuid; addToBackStack lets Back
            // return to this list.
            case 2:
                Fragment shortcutDetailsFragment =
                        ShortcutDetailsFragment.newInstance(config.uuid);
                requireActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(ViewIds.fragmentContainer, shortcutDetailsFragment, "ShortcutDetailsFragment")
                        .addToBackStack(null)
                        .commit();
                break;
            // App rows open AppDetailFragment keyed by addedTime rather than uuid; any other
            // configType does nothing on click.
            case 3:
                Fragment appFragment =
                        AppDetailFragment.newInstance(config.addedTime);
                requireActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(ViewIds.fragmentContainer, appFragment, "AppDetailsFragment2")
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    /**
     * Fades the list in and the progress bar out over animDuration; dataObserver calls it once,
     * while pendingAnimation is still set.
     */
    public void showContent() {
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
        refreshLayout.setAlpha(0f);
        refreshLayout.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
        refreshLayout.animate().alpha(1f)
                .setDuration(animDuration)
                .setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends,
        // set its visibility to GONE
        progressBar.animate().alpha(0f)
                .setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    // The bar is hidden only after its fade ends, and GONE also removes it from
                    // the layout.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
        }
        // Scoped to the activity, so the view model, its broadcast receiver and its running tasks
        // outlive this fragment's view. Any fragment that asks the same activity receives this
        // same instance.
        viewModel = new ViewModelProvider(requireActivity()).get(SelfServiceViewModel.class);
        // A sync starts each time the fragment is created; its result arrives later through the
        // same LiveData that dataObserver watches.
        viewModel.startSync();
        pendingAnimation = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutIds.fragment_self_service, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();

        // Passing the view lifecycle owner removes the menu when the view is destroyed, so a
        // rebuilt view does not add it twice.
        activity.addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(MenuIds.self_service, menu);

                MenuItem menuItem = menu.findItem(ViewIds.action_search);
                // Relies on the menu resource giving the search item a SearchView as its action
                // view.
                SearchView searchView = (SearchView) menuItem.getActionView();

                // Submitting and typing both set the same filter text, so the list filters live;
                // returning true marks the event as handled.
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        AppListAdapter adapter = (AppListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setFilterText(query);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        AppListAdapter adapter = (AppListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setFilterText(newText);
                            return true;
                        }
                        return false;
                    }
                });
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning false leaves every menu selection to other providers or to the
                // activity.
                return false;
            }
        }, getViewLifecycleOwner());

        // Initialize the SwipeRefreshLayout, RecyclerView, and ProgressBar
        // views
        refreshLayout    = view.findViewById(ViewIds.swipe_refresh);
        recyclerView = view.findViewById(ViewIds.recycler_view);
        progressBar         = view.findViewById(ViewIds.progress_bar);

        // Replaces the constructor's 500 ms default with the platform's long animation duration.
        animDuration = activity.getResources()
                .getInteger(android.R.integer.config_longAnimTime);

        recyclerView.addItemDecoration(
                new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Set the layout manager for the RecyclerView
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(activity, columnCount));
        }

        // Attach the adapter to the RecyclerView
        recyclerView.setAdapter(new AppListAdapter(activity, this));

        // Show the progress bar until the first data arrives
        if (pendingAnimation) {
            // Hide the SwipeRefreshLayout and show the ProgressBar
            refreshLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // Show the SwipeRefreshLayout and hide the ProgressBar
            refreshLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // When the SwipeRefreshLayout is pulled down by the user, start the sync process
        refreshLayout.setOnRefreshListener(() -> viewModel.startSync());

        // Start listening for data changes
        viewModel.loadItems().observe(getViewLifecycleOwner(), dataObserver);

        // Connect the AppBarLayout with the RecyclerView
        ((SelfServiceActivity) activity).getAppBarLayout()
                .setLiftOnScrollTargetViewId(recyclerView.getId());
    }
}
