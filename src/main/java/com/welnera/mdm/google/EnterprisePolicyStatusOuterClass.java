/*
 * Offers a static extension-registration hook whose body is empty, so it registers nothing.
 */
package com.welnera.mdm.google;

public final class EnterprisePolicyStatusOuterClass {
  private EnterprisePolicyStatusOuterClass() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
}
