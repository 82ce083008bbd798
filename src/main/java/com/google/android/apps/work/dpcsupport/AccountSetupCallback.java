package com.google.android.apps.work.dpcsupport;

/** Events of {@link EnterpriseAccountSetup}. */
public abstract class AccountSetupCallback {

  /** Errors that can happen while setting up the enterprise account. */
  public enum AccountSetupError {
    ENSURING_WORKING_ENVIRONMENT_FAILED,
    ENTERPRISE_AUTH_CANCELED,
    ENTERPRISE_AUTH_FAILED
  }

  /** Callback invoked when the setup fails; the throwable may be null. */
  public abstract void onFailure(AccountSetupError error, Throwable cause);

  /** Callback invoked with the user that signed in. */
  public abstract void onAccountAuthenticated(EnterpriseUserInfo userInfo);

  /** The working environment is ready. The default starts authentication at once. */
  public void onReadyToAuthenticate(EnterpriseAccountSetup.AuthLauncher launcher) {
    launcher.launch();
  }
}
