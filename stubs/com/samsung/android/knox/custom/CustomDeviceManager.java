// Stand-in for the Samsung Knox SDK's CustomDeviceManager (not served by any registry). Its settings
// need the premium (custom) licence, which the stand-in never grants.
package com.samsung.android.knox.custom;

public class CustomDeviceManager {
    private static final CustomDeviceManager INSTANCE = new CustomDeviceManager();
    private final SettingsManager settingsManager = new SettingsManager();

    public static CustomDeviceManager getInstance() {
        return INSTANCE;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }
}
