package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageInstaller;

/**
 * Readies the package installer for a Play Store install: abandons the Play Store sessions that
 * an earlier, interrupted run of this app left open.
 */
class PlayStoreInstaller2 {
  private final Context context;

  PlayStoreInstaller2(Context context) {
    this.context = context;
  }

  void prepare() {
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    for (PackageInstaller.SessionInfo session : installer.getMySessions()) {
      if ("com.android.vending".equals(session.getAppPackageName())) {
        installer.abandonSession(session.getSessionId());
      }
    }
  }
}
