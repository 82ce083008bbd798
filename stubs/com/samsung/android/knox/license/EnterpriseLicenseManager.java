// Stand-in for the Samsung Knox SDK's EnterpriseLicenseManager (backwards-compatibility key; not served
// by any registry): a licence activation stand-in, so it always refuses, as a LICENSE_STATUS broadcast
// to the app with an activation result (800) and error code 201 (invalid licence).
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
    private final Context context;

    private EnterpriseLicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        Intent intent = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE", 800);
        intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 201);
        context.sendBroadcast(intent);
    }
}
