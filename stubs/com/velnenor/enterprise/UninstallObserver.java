// Stand-in for the phone maker's enterprise SDK (not served by any registry): UninstallObserver, told the
// outcome of Configuration.uninstallPackage (status 0 is success).
package com.velnenor.enterprise;

public abstract class UninstallObserver {
    public abstract void onPackageDeleted(String packageName, int status, String msg);
}
