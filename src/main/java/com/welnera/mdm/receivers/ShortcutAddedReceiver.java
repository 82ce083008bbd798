/*
 * Marks a web-clip shortcut as added when the SHORTCUT_ADDED broadcast arrives. On the application
 * executor it looks up the WebClipConfig by the shortcutId extra, sets its order to 3, saves it
 * and sends the installation-status broadcast to local listeners.
 */
package com.welnera.mdm.receivers;

import app.config2.WebClipConfig;
import app.config2.ConfigurationStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnera.mdm.application.MdmApplication;

public class ShortcutAddedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null intent or another action returns before goAsync, so no PendingResult is left
        // open.
        if (intent == null || !"com.welnera.mdm.SHORTCUT_ADDED".equals(intent.getAction())) {
            return;
        }
        final String shortcutId = intent.getStringExtra("com.welnera.mdm.shortcutId");
        final PendingResult pendingResult = goAsync();
        ((MdmApplication) context.getApplicationContext()).executorService.execute(() -> {
            final ConfigurationStore configurationStore = new ConfigurationStore(context);
            final WebClipConfig shortcutByUuid = configurationStore.getShortcutByUuid(shortcutId);
            // An unknown or missing id leaves the store unchanged and sends no broadcast, but
            // finish() still runs.
            if (shortcutByUuid != null) {
                shortcutByUuid.setOrder(3);
                configurationStore.updateShortcut(shortcutByUuid);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welnera.mdm.PACKAGE_INSTALLATION_STATUS"));
            }
            pendingResult.finish();
        });
    }
}
