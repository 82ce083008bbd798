/*
 * Reads setup-wizard markers from an Intent and copies them into a PersistableBundle as strings,
 * where hasSetupWizardExtraBundle can later detect them.
 */
package app.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.PersistableBundle;

public class SetupWizardExtras {

    public static Account getAccount(Intent intent) {
        if (intent != null) {
            return intent.getParcelableExtra("account");
        }
        return null;
    }

    public static boolean hasSetupWizardExtra(Intent intent) {
        // Any value under "is_setup_wizard" counts, whatever its type.
        return intent != null && intent.getExtras() != null && intent.getExtras().get("is_setup_wizard") != null;
    }

    public static boolean hasSetupWizardExtraBundle(PersistableBundle bundle) {
        return bundle != null && ((BaseBundle) bundle).get("is_setup_wizard") != null;
    }

    public static void copySetupWizardExtras(Intent intent, PersistableBundle dst) {
        if (SetupWizardExtras.hasSetupWizardExtra(intent)) {
            // Stored as the string "true" or "false". If the extra is present but not a boolean,
            // getBooleanExtra returns the default, so "false" is written. dst must be non-null
            // whenever the extra is present.
            dst.putString("is_setup_wizard", Boolean.toString(
                    intent.getBooleanExtra("is_setup_wizard", false)));

            Account account = SetupWizardExtras.getAccount(intent);
            if (account != null) {
                dst.putString("account_name", account.name);
            }
        }
    }
}
