package com.welnera.mdm.google;

/**
 * Protobuf enum of install states with wire numbers 0 to 3. getNumber returns the wire number,
 * independent of declaration order.
 */
public enum EnterpriseAutoInstallState
    implements com.google.protobuf.Internal.EnumLite {
  /**
   * <code>INSTALL_STATE_UNKNOWN = 0;</code>
   */
  INSTALL_STATE_UNKNOWN(0),
  /**
   * <code>INSTALL_STATE_PENDING = 1;</code>
   */
  INSTALL_STATE_PENDING(1),
  /**
   * <code>INSTALL_STATE_ERROR = 2;</code>
   */
  INSTALL_STATE_ERROR(2),
  /**
   * <code>INSTALL_STATE_INSTALLED = 3;</code>
   */
  INSTALL_STATE_INSTALLED(3),
  ;

  /**
   * <code>INSTALL_STATE_UNKNOWN = 0;</code>
   */
  public static final int INSTALL_STATE_UNKNOWN_VALUE = 0;
  /**
   * <code>INSTALL_STATE_PENDING = 1;</code>
   */
  public static final int INSTALL_STATE_PENDING_VALUE = 1;
  /**
   * <code>INSTALL_STATE_ERROR = 2;</code>
   */
  public static final int INSTALL_STATE_ERROR_VALUE = 2;
  /**
   * <code>INSTALL_STATE_INSTALLED = 3;</code>
   */
  public static final int INSTALL_STATE_INSTALLED_VALUE = 3;


  @Override
  public final int getNumber() {
    // Changing a constant's number breaks decoding of data already written with it.
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static EnterpriseAutoInstallState valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static EnterpriseAutoInstallState forNumber(int value) {
    // Any other number, such as 4 or -1, yields null, so callers must handle a missing result.
    switch (value) {
      case 0: return INSTALL_STATE_UNKNOWN;
      case 1: return INSTALL_STATE_PENDING;
      case 2: return INSTALL_STATE_ERROR;
      case 3: return INSTALL_STATE_INSTALLED;
      default: return null;
    }
  }

  public static com.google.protobuf.Internal.EnumLiteMap<EnterpriseAutoInstallState>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final com.google.protobuf.Internal.EnumLiteMap<
      EnterpriseAutoInstallState> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<EnterpriseAutoInstallState>() {
          @Override
          public EnterpriseAutoInstallState findValueByNumber(int number) {
            return EnterpriseAutoInstallState.forNumber(number);
          }
        };

  public static com.google.protobuf.Internal.EnumVerifier
      internalGetVerifier() {
    return EnterpriseAutoInstallStateVerifier.INSTANCE;
  }

  private static final class EnterpriseAutoInstallStateVerifier implements
       com.google.protobuf.Internal.EnumVerifier {
          static final com.google.protobuf.Internal.EnumVerifier INSTANCE = new EnterpriseAutoInstallStateVerifier();
          @Override
          public boolean isInRange(int number) {
            // True only for 0 to 3, because forNumber returns null for everything else.
            return EnterpriseAutoInstallState.forNumber(number) != null;
          }
        };

  private final int value;

  private EnterpriseAutoInstallState(int value) {
    this.value = value;
  }
}
