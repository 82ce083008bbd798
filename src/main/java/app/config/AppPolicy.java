/*
 * Contract for applying app restrictions from a config and for unhiding every app the policy hid.
 */
package app.config;

import android.content.Context;

import app.config2.RestrictionsConfig;

public interface AppPolicy {
    void unhideAll(Context context);

    void applyAppPolicy(Context context, RestrictionsConfig restrictionsConfig);
}
