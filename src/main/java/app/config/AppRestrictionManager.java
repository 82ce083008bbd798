package app.config;

import android.os.Bundle;

/**
 * Applies a managed configuration (app restrictions) to an installed app.
 */
public interface AppRestrictionManager {

    void setAppRestrictions(String packageName, Bundle restrictions);
}
