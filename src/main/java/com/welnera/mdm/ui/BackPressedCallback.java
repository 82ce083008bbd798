package com.welnera.mdm.ui;

import app.resources.StringIds;

import androidx.activity.OnBackPressedCallback;

import g2.b_2;

class BackPressedCallback extends OnBackPressedCallback {
    final EmmSetupActivity activity;

    BackPressedCallback(EmmSetupActivity activity, boolean enabled) {
        super(enabled);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        // Back asks for confirmation first. Yes abandons setup through retryProvisioning, and No
        // keeps setup running.
        new b_2(this.activity).o(StringIds.cancelSetupTitle).g(StringIds.cancelSetupMessage).k(StringIds.yes, (dialogInterface, which) -> EmmSetupActivity.retryProvisioning(BackPressedCallback.this.activity)).i(StringIds.no, null).r();
    }
}
