/*
 * Passes per-app restriction bundles to the Knox application policy on behalf of the app's admin
 * component. The EnterpriseDeviceManager is fetched once at construction and reused for each call.
 */
package app.knox;

import app.config.AppRestrictionManager;

import app.common.KnoxHelper;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.welnera.mdm.lib.PolicyAdminReceiver;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

public class AppRestrictionManagerImpl
    implements AppRestrictionManager {

    /** The application context */
    private final Context context;
    private final EnterpriseDeviceManager enterpriseManager;

    public AppRestrictionManagerImpl(final Context context) {
        this.context = context;
        this.enterpriseManager = EnterpriseDeviceManager.getInstance(context);
    }

    @Override
    public void setAppRestrictions(final String packageName, final Bundle settings) {
        try {
            ApplicationPolicy applicationPolicy = enterpriseManager.getApplicationPolicy();
            ComponentName admin = PolicyAdminReceiver.getComponentName(context);
            applicationPolicy.setApplicationRestrictions(admin, packageName, settings);
        } catch (final SecurityException e) {
            KnoxHelper.scheduleImmediateKpeCheck(context);
            throw e;
        }
    }
}
