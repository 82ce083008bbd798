// Stand-in for the Samsung Knox SDK's AppIdentity (not served by any registry): a package name and an
// optional signature.
package com.samsung.android.knox;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }
}
