/*
 * Relays each download broadcast: its extras are cached in BundleCache under the action, the same
 * intent is re-sent locally, and InstallationWorker then handles it.
 */
package com.welnera.mdm.receivers;

import app.common.BundleCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnera.mdm.work.InstallationWorker;

public class DownloadReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        new Intent(intent.getAction()).putExtras(intent);
        BundleCache.getInstance().put(intent.getAction(), intent.getExtras());
        // The local broadcast goes out before installation handling starts.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        InstallationWorker.handleDownload(context, intent);
    }
}
