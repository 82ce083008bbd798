package com.google.android.apps.work.dpcsupport;

import android.content.pm.Signature;

/**
 * The Play Store's signing certificates, as hex strings in the system properties
 * dpcsupport.play_store_signature_primary and dpcsupport.play_store_signature_secondary. One that
 * is not given is null and matches no signature.
 */
final class PlayStoreSignatures {
  static final Signature PRIMARY = read("dpcsupport.play_store_signature_primary");
  static final Signature SECONDARY = read("dpcsupport.play_store_signature_secondary");

  private static Signature read(String property) {
    String hex = System.getProperty(property);
    return hex == null ? null : new Signature(hex);
  }

  private PlayStoreSignatures() {}
}
