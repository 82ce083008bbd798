package com.welnera.mdm.ui.main;

import resources.R;

import app.common.CommonUtils;
import app.status.StatusFragment;

import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * The enrolled device's main screen. It hosts StatusFragment, whose menu goes into the toolbar
 * that serves as this activity's action bar.
 */
public class StatusActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.statusRoot), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        CommonUtils.setLightStatusBars(this);

        setSupportActionBar(findViewById(R.id.toolbar));

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, StatusFragment.newInstance(), "StatusFragment")
                    .commit();
        }
    }
}
