/*
 * Holds an immutable set of options for installing or updating Play Store and Play Services.
 * Instances can be created only through the nested builder, because the constructor is private.
 * The builder holds the default values, and build() copies them into the public final fields in
 * one step.
 */
package com.google.android.apps.work.dpcsupport;

/** Arguments for Play Store installation. */
public class InstallConfig {

  public static class InstallConfigBuilder {
    /**
     * Default version values, which build() passes on unchanged.
     */
    private int gmsVersion = 83301700;
    private int playStoreVersion = 12800000;
    /**
     * Left uninitialized, so it defaults to false, like the flags that are set to false
     * explicitly.
     */
    private boolean allowDowngrade;
    private boolean allowUpdates = true;
    private boolean allowInstall = true;
    private boolean skipSignatureCheck = false;
    private boolean silentMode = false;
    private boolean showProgress = true;
    private boolean verifyInstall = false;
    private boolean requireCheckin = false;

    public InstallConfig build() {
      // The arguments follow the constructor's parameter order, which differs from the builder's
      // field order (allowUpdates comes second). A change to either list must be matched by
      // position, because several parameters share a type.
      return new InstallConfig(
          gmsVersion,
          allowUpdates,
          playStoreVersion,
          allowInstall,
          allowDowngrade,
          skipSignatureCheck,
          silentMode,
          showProgress,
          verifyInstall,
          requireCheckin);
    }
  }

  public final int gmsVersion;
  public final boolean allowUpdates;
  public final int playStoreVersion;
  public final boolean allowInstall;
  public final boolean allowDowngrade;
  public final boolean skipSignatureCheck;
  public final boolean silentMode;
  public final boolean showProgress;
  public final boolean verifyInstall;
  public final boolean requireCheckin;

  private InstallConfig(
      int gmsVersion,
      boolean allowUpdates,
      int playStoreVersion,
      boolean allowInstall,
      boolean allowDowngrade,
      boolean skipSignatureCheck,
      boolean silentMode,
      boolean showProgress,
      boolean verifyInstall,
      boolean requireCheckin) {
    this.gmsVersion = gmsVersion;
    this.allowUpdates = allowUpdates;
    this.playStoreVersion = playStoreVersion;
    this.allowInstall = allowInstall;
    this.allowDowngrade = allowDowngrade;
    this.skipSignatureCheck = skipSignatureCheck;
    this.silentMode = silentMode;
    this.showProgress = showProgress;
    this.verifyInstall = verifyInstall;
    this.requireCheckin = requireCheckin;
  }
}
