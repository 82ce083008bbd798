// Stand-in for the Samsung Knox SDK's BrowserPolicy (not served by any registry): the stand-in device
// has no Samsung browser, so the settings are accepted and not kept.
package com.samsung.android.knox.browser;

public class BrowserPolicy {
    public boolean setAutoFillSetting(boolean enable) {
        return true;
    }

    public boolean setJavaScriptSetting(boolean enable) {
        return true;
    }

    public boolean setForceFraudWarningSetting(boolean enable) {
        return true;
    }

    public boolean setPopupsSetting(boolean enable) {
        return true;
    }

    public boolean setCookiesSetting(boolean enable) {
        return true;
    }
}
