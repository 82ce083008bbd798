/*
 * Read-only view shared by the policy-version message and its builder: the policy id as a string
 * or as UTF-8 bytes, and whether it was set.
 */
package com.welnera.mdm.google;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public interface PolicyVersionOrBuilder extends MessageLiteOrBuilder {
    @Override // com.google.protobuf.MessageLiteOrBuilder
    MessageLite getDefaultInstanceForType();

    String getPolicyId();

    ByteString getPolicyIdBytes();

    boolean hasPolicyId();

    @Override // com.google.protobuf.MessageLiteOrBuilder
    boolean isInitialized();
}
