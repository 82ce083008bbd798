// Stand-in for the Samsung Knox SDK's BrowserPolicy (not served by any registry): its members need an
// activated Knox licence, which the stand-in never grants, so each one refuses with SecurityException.
package com.samsung.android.knox.browser;

public class BrowserPolicy {
    public boolean setAutoFillSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setJavaScriptSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setForceFraudWarningSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setPopupsSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }

    public boolean setCookiesSetting(boolean enable) {
        throw new SecurityException("Knox licence not activated");
    }
}
