/*
 * Maps the seventeen auto-install error codes, numbered 0 through 16, to enum constants and back
 * again for the protobuf lite runtime. Each constant keeps its wire number in a private field, and
 * getNumber reads that field. forNumber is the one reverse lookup: the deprecated valueOf, the
 * shared value map and the verifier all call it, so they always agree on which numbers are known.
 * A number outside 0..16 gives null rather than an exception, and every caller must allow for
 * that.
 */
package com.welnera.mdm.google;

/**
 * The wire number is stored in its own field rather than taken from ordinal(), so moving constants
 * around would not change what is written. A new constant must also get a matching case in
 * forNumber, or it could never be read back from a number.
 */
public enum EnterpriseAutoInstallError
    implements com.google.protobuf.Internal.EnumLite {
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_UNKNOWN = 0;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_UNKNOWN(0),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_FOUND = 1;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_NOT_FOUND(1),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_UNAVAILABLE_COUNTRY = 2;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_UNAVAILABLE_COUNTRY(2),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE = 3;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE(3),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NO_LICENSES_REMAINING = 4;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_NO_LICENSES_REMAINING(4),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_MISSING_PERMISSION = 5;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_MISSING_PERMISSION(5),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_APPROVED_OR_UNAVAILABLE = 6;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_NOT_APPROVED_OR_UNAVAILABLE(6),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_APP_UNAVAILABLE = 7;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_APP_UNAVAILABLE(7),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_INCOMPATIBLE_OWNERSHIP = 8;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_INCOMPATIBLE_OWNERSHIP(8),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_TOS_NOT_ACCEPTED = 9;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_TOS_NOT_ACCEPTED(9),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_RAM = 10;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_RAM(10),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_CARRIER = 11;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_CARRIER(11),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_COUNTRY_OR_CARRIER = 12;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_COUNTRY_OR_CARRIER(12),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_SAFE_SEARCH_LEVEL = 13;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_SAFE_SEARCH_LEVEL(13),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_INSTALL_FAILED = 14;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_INSTALL_FAILED(14),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NETWORK_FAILED = 15;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_NETWORK_FAILED(15),
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_STORAGE = 16;</code>
   */
  ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_STORAGE(16),
  /**
   * Ends the constant list. The _VALUE int fields below repeat each number as a compile-time
   * constant, so they can be used where an enum constant cannot, such as a case label in a switch
   * on a raw int.
   */
  ;

  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_UNKNOWN = 0;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_UNKNOWN_VALUE = 0;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_FOUND = 1;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_NOT_FOUND_VALUE = 1;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_UNAVAILABLE_COUNTRY = 2;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_UNAVAILABLE_COUNTRY_VALUE = 2;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE = 3;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_VALUE = 3;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NO_LICENSES_REMAINING = 4;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_NO_LICENSES_REMAINING_VALUE = 4;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_MISSING_PERMISSION = 5;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_MISSING_PERMISSION_VALUE = 5;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_APPROVED_OR_UNAVAILABLE = 6;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_NOT_APPROVED_OR_UNAVAILABLE_VALUE = 6;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_APP_UNAVAILABLE = 7;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_APP_UNAVAILABLE_VALUE = 7;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_INCOMPATIBLE_OWNERSHIP = 8;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_INCOMPATIBLE_OWNERSHIP_VALUE = 8;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_TOS_NOT_ACCEPTED = 9;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_TOS_NOT_ACCEPTED_VALUE = 9;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_RAM = 10;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_RAM_VALUE = 10;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_CARRIER = 11;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_CARRIER_VALUE = 11;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_COUNTRY_OR_CARRIER = 12;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_COUNTRY_OR_CARRIER_VALUE = 12;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_SAFE_SEARCH_LEVEL = 13;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_SAFE_SEARCH_LEVEL_VALUE = 13;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_INSTALL_FAILED = 14;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_INSTALL_FAILED_VALUE = 14;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_NETWORK_FAILED = 15;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_NETWORK_FAILED_VALUE = 15;
  /**
   * <code>ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_STORAGE = 16;</code>
   */
  public static final int ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_STORAGE_VALUE = 16;


  /**
   * Required by EnumLite; the runtime calls it to get the number it writes for a constant.
   */
  @Override
  public final int getNumber() {
    // Returns the number given at construction; for example,
    // ENTERPRISE_AUTO_INSTALL_ERROR_TOS_NOT_ACCEPTED gives 9.
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static EnterpriseAutoInstallError valueOf(int value) {
    // Simply forwards to forNumber, so an unknown number gives null here too, unlike the built-in
    // valueOf(String), which throws IllegalArgumentException for an unknown name.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static EnterpriseAutoInstallError forNumber(int value) {
    // Each number from 0 to 16 has exactly one case; for example, forNumber(4) returns
    // ENTERPRISE_AUTO_INSTALL_ERROR_NO_LICENSES_REMAINING.
    switch (value) {
      case 0: return ENTERPRISE_AUTO_INSTALL_ERROR_UNKNOWN;
      case 1: return ENTERPRISE_AUTO_INSTALL_ERROR_NOT_FOUND;
      case 2: return ENTERPRISE_AUTO_INSTALL_ERROR_UNAVAILABLE_COUNTRY;
      case 3: return ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE;
      case 4: return ENTERPRISE_AUTO_INSTALL_ERROR_NO_LICENSES_REMAINING;
      case 5: return ENTERPRISE_AUTO_INSTALL_ERROR_MISSING_PERMISSION;
      case 6: return ENTERPRISE_AUTO_INSTALL_ERROR_NOT_APPROVED_OR_UNAVAILABLE;
      case 7: return ENTERPRISE_AUTO_INSTALL_ERROR_APP_UNAVAILABLE;
      case 8: return ENTERPRISE_AUTO_INSTALL_ERROR_INCOMPATIBLE_OWNERSHIP;
      case 9: return ENTERPRISE_AUTO_INSTALL_ERROR_TOS_NOT_ACCEPTED;
      case 10: return ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_RAM;
      case 11: return ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_CARRIER;
      case 12: return ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_COUNTRY_OR_CARRIER;
      case 13: return ENTERPRISE_AUTO_INSTALL_ERROR_NOT_COMPATIBLE_WITH_DEVICE_SAFE_SEARCH_LEVEL;
      case 14: return ENTERPRISE_AUTO_INSTALL_ERROR_INSTALL_FAILED;
      case 15: return ENTERPRISE_AUTO_INSTALL_ERROR_NETWORK_FAILED;
      case 16: return ENTERPRISE_AUTO_INSTALL_ERROR_INSUFFICIENT_STORAGE;
      // Any other int, whether negative or 17 and above, falls through to null instead of
      // throwing, so a caller that dereferences the result must check it first.
      default: return null;
    }
  }

  /**
   * Gives the protobuf runtime a map for turning parsed numbers into constants; it returns one
   * shared instance and creates nothing per call.
   */
  public static com.google.protobuf.Internal.EnumLiteMap<EnterpriseAutoInstallError>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * A single anonymous instance, built once when the enum class loads, that returns whatever
   * forNumber does for a number, null included.
   */
  private static final com.google.protobuf.Internal.EnumLiteMap<
      EnterpriseAutoInstallError> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<EnterpriseAutoInstallError>() {
          @Override
          public EnterpriseAutoInstallError findValueByNumber(int number) {
            return EnterpriseAutoInstallError.forNumber(number);
          }
        };

  /**
   * Returns the shared verifier that the runtime uses to check whether a parsed number is a known
   * constant.
   */
  public static com.google.protobuf.Internal.EnumVerifier
      internalGetVerifier() {
    // The holder class is loaded, and INSTANCE built, only on first access, as the Java rules for
    // nested static classes ensure.
    return EnterpriseAutoInstallErrorVerifier.INSTANCE;
  }

  /**
   * Stateless, so one instance can be shared by every caller.
   */
  private static final class EnterpriseAutoInstallErrorVerifier implements
       com.google.protobuf.Internal.EnumVerifier {
          static final com.google.protobuf.Internal.EnumVerifier INSTANCE = new EnterpriseAutoInstallErrorVerifier();
          @Override
          public boolean isInRange(int number) {
            // A number is in range exactly when forNumber finds a constant for it, so
            // isInRange(16) is true while isInRange(17) and isInRange(-1) are false.
            return EnterpriseAutoInstallError.forNumber(number) != null;
          }
        };

  /**
   * Fixed for each constant when it is created, and never changed afterwards.
   */
  private final int value;

  private EnterpriseAutoInstallError(int value) {
    this.value = value;
  }
}
