/*
 * Accessors that AutoInstallStatus and its Builder both implement for the error and state enum
 * fields.
 */
package com.welnera.mdm.google;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface AutoInstallStatusOrBuilder extends
        MessageLiteOrBuilder {

    @Override
    MessageLite getDefaultInstanceForType();

    boolean hasError();

    /**
     * A stored number the enum does not recognise reads as ENTERPRISE_AUTO_INSTALL_ERROR_UNKNOWN.
     */
    EnterpriseAutoInstallError getError();

    boolean hasState();

    EnterpriseAutoInstallState getState();

    @Override
    boolean isInitialized();
}
