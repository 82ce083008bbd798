/*
 * Hosts AccountChangeFragment on a screen with a toolbar whose up arrow returns to the parent
 * activity. The layout is drawn edge to edge and padded by the system bar insets, and the fragment
 * is added only when the activity is first created.
 */
package com.welnera.mdm.ui;

import app.common.CommonUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.ui.AccountChangeFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Objects;

public class ChangeAccountActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the window draws behind the system bars; the insets
        // listener below pads the root view so content stays clear of them.
        EdgeToEdge.enable(this); // Enable edge-to-edge
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityChangeAccount);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.changeAccountRoot), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        CommonUtils.setLightStatusBars(this);
        
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Throws NullPointerException right away if no action bar was installed, instead of
        // failing on the next line.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only on first creation: after recreation the fragment manager restores the existing
        // fragment, and replacing it again would discard that restored state.
        if (savedInstanceState == null) {
            AccountChangeFragment fragment = new AccountChangeFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.fragmentContainer, fragment, "ChangeAccountFragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // navigateUpFromSameTask goes to the parent activity declared for this one and
            // finishes this activity; returning true consumes the click.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
