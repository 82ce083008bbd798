/*
 * Forwards every broadcast that carries an action, along with its extras, to SamsungKnoxWorker;
 * intents without an action are ignored.
 */
package com.welnera.mdm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welnera.mdm.work.SamsungKnoxWorker;

public class SamsungKnoxReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent.getAction() != null) {
            SamsungKnoxWorker.enqueueAction(context, intent.getAction(), intent.getExtras());
        }
    }
}
