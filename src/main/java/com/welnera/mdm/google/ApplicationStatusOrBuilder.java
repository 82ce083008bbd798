/*
 * Accessors that ApplicationStatus and its Builder both implement, so callers can read a package
 * name and install status from a built or in-progress message.
 */
package com.welnera.mdm.google;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface ApplicationStatusOrBuilder extends
        MessageLiteOrBuilder {

    @Override
    MessageLite getDefaultInstanceForType();

    boolean hasPackageName();

    String getPackageName();

    ByteString getPackageNameBytes();

    boolean hasInstallStatus();

    /**
     * When the field is unset, this returns the AutoInstallStatus default instance rather than
     * null.
     */
    AutoInstallStatus getInstallStatus();

    @Override
    boolean isInitialized();
}
