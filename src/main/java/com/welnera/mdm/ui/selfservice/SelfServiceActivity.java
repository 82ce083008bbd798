/*
 * Hosts the self-service screen. It sets up edge-to-edge drawing with inset padding and a toolbar
 * with an up arrow, and on first creation it adds the self-service fragment into the container. Up
 * navigation pops the back stack when a details fragment, found by tag, is visible; otherwise it
 * uses the default behaviour.
 */
package com.welnera.mdm.ui.selfservice;

import app.common.CommonUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.ui.apps.SelfServiceFragment;

import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import java.util.Objects;

public class SelfServiceActivity extends AppCompatActivity {
    /**
     * Lets fragments reach the app bar through getAppBarLayout. It stays null until onCreate has
     * run findViewById.
     */
    private AppBarLayout appBarLayout;

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the window is already edge-to-edge when content is
        // attached.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activitySelfService);

        // Prevents content from drawing behind the navigation bar
        View content = findViewById(ViewIds.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            // Left, right and bottom padding take the combined system-bar and cutout insets, while
            // top padding is forced to zero. The insets are returned unconsumed, so child views
            // still receive them.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, 0, bars.right, bars.bottom);
            return insets;
        });

        CommonUtils.setLightStatusBars(this);

        appBarLayout = findViewById(ViewIds.appBar);
        setSupportActionBar(findViewById(ViewIds.toolbar));
        // requireNonNull throws if setting the toolbar did not produce an action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Runs only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(ViewIds.fragmentContainer, SelfServiceFragment.newInstance(1), "SelfServiceFragment")
                    .commit();

        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The tag must match the one used when the details fragment was added. Returning false
        // after the pop leaves the activity open and steps the back stack back one entry.
        Fragment appDetailsFragment = getSupportFragmentManager().findFragmentByTag("AppDetailsFragment2");
        if (appDetailsFragment != null && appDetailsFragment.isVisible()) {
            getSupportFragmentManager().popBackStack();
            return false;
        }

        Fragment shortcutDetailsFragment = getSupportFragmentManager().findFragmentByTag("ShortcutDetailsFragment");
        if (shortcutDetailsFragment != null && shortcutDetailsFragment.isVisible()) {
            getSupportFragmentManager().popBackStack();
            return false;
        }
        // Reached only when neither details fragment is found visible.
        return super.onSupportNavigateUp();
    }
}
