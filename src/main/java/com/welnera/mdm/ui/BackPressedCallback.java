/*
 * Shows a confirmation dialog when back is pressed during enrollment: Yes runs
 * EmmSetupActivity.provisionDevice through retryProvisioning, and No only closes the dialog.
 */
package com.welnera.mdm.ui;

import app.resources.StringIds;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

class BackPressedCallback extends OnBackPressedCallback {
    final EmmSetupActivity activity;

    BackPressedCallback(EmmSetupActivity activity, boolean enabled) {
        // EmmSetupActivity registers this callback enabled, so default back handling is skipped
        // for as long as it stays enabled.
        super(enabled);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        new MaterialAlertDialogBuilder(this.activity).setTitle(StringIds.cancelSetupTitle).setMessage(StringIds.cancelSetupMessage).setPositiveButton(StringIds.yes, (dialogInterface, which) -> EmmSetupActivity.retryProvisioning(BackPressedCallback.this.activity)).setNegativeButton(StringIds.no, null).show();
    }
}
