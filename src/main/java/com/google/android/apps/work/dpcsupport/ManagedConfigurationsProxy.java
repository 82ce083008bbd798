/*
 * Bound service that gives binding clients a Messenger backed by a RestrictionsProxyHandler on the
 * application context.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * Bound service whose messages are handled by a {@link RestrictionsProxyHandler}.
 */
public class ManagedConfigurationsProxy extends Service {
  private Messenger messenger;

  @Override
  public IBinder onBind(Intent intent) {
    // messenger is assigned in onCreate, which the system calls before onBind.
    return messenger.getBinder();
  }

  @Override
  public void onCreate() {
    messenger = new Messenger(new RestrictionsProxyHandler(getApplicationContext()));
  }
}
