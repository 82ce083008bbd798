// Stand-in for the phone maker's enterprise SDK (not served by any registry): InstallObserver, told the
// outcome of Configuration.installPackage (returnCode 0 is success).
package com.velnenor.enterprise;

public abstract class InstallObserver {
    public abstract void onPackageInstalled(String packageName, int returnCode, String msg);
}
