package playinstall;

import android.content.Intent;

/**
 * Intents for the Play Store's install service. Its bind action is the system property
 * dpcsupport.play_install_service_action; without it no service matches and the bind fails.
 */
public final class InstallServiceIntents {
  public static final Intent bindIntent =
      new Intent(System.getProperty("dpcsupport.play_install_service_action"))
          .setPackage("com.android.vending");

  private InstallServiceIntents() {}
}
