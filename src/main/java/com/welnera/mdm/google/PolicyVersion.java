package com.welnera.mdm.google;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class PolicyVersion extends GeneratedMessageLite<PolicyVersion, PolicyVersion.Builder> implements PolicyVersionOrBuilder {
    private static final PolicyVersion DEFAULT_INSTANCE;
    public static final int POLICY_ID_FIELD_NUMBER = 1;
    private static volatile Parser<PolicyVersion> PARSER;
    private int bitField0_;
    private String policyId_ = "";

    static {
        PolicyVersion defaultInstance = new PolicyVersion();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(PolicyVersion.class, defaultInstance);
    }

    private PolicyVersion() {
    }

    private void clearPolicyId() {
        this.bitField0_ &= -2;
        this.policyId_ = getDefaultInstance().getPolicyId();
    }

    public static PolicyVersion getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(PolicyVersion policyVersion) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(policyVersion);
    }

    public static PolicyVersion parseDelimitedFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static PolicyVersion parseDelimitedFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static PolicyVersion parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static PolicyVersion parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static PolicyVersion parseFrom(CodedInputStream input) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static PolicyVersion parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static PolicyVersion parseFrom(InputStream inputStream) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream);
    }

    public static PolicyVersion parseFrom(InputStream inputStream, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, inputStream, extensionRegistry);
    }

    public static PolicyVersion parseFrom(ByteBuffer byteBuffer) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer);
    }

    public static PolicyVersion parseFrom(ByteBuffer byteBuffer, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, byteBuffer, extensionRegistry);
    }

    public static PolicyVersion parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static PolicyVersion parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Parser<PolicyVersion> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

    private void setPolicyId(String value) {
        value.getClass();
        this.bitField0_ |= 1;
        this.policyId_ = value;
    }

    private void setPolicyIdBytes(ByteString bytes) {
        this.policyId_ = bytes.toStringUtf8();
        this.bitField0_ |= 1;
    }

    @Override // com.google.protobuf.GeneratedMessageLite
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            case BUILD_MESSAGE_INFO:
                return newMessageInfo(DEFAULT_INSTANCE, "\u0001\u0001\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u0000\u0001ဈ\u0000", new Object[]{"bitField0_", "policyId_"});
            case NEW_MUTABLE_INSTANCE:
                return new PolicyVersion();
            case NEW_BUILDER:
                return new Builder();
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser<PolicyVersion> parser = PARSER;
                if (parser == null) {
                    synchronized (PolicyVersion.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override // com.welnera.mdm.google.PolicyVersionOrBuilder
    public String getPolicyId() {
        return this.policyId_;
    }

    @Override // com.welnera.mdm.google.PolicyVersionOrBuilder
    public ByteString getPolicyIdBytes() {
        return ByteString.copyFromUtf8(this.policyId_);
    }

    @Override // com.welnera.mdm.google.PolicyVersionOrBuilder
    public boolean hasPolicyId() {
        return (this.bitField0_ & 1) != 0;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<PolicyVersion, Builder> implements PolicyVersionOrBuilder {
        public Builder clearPolicyId() {
            copyOnWrite();
            this.instance.clearPolicyId();
            return this;
        }

        @Override // com.welnera.mdm.google.PolicyVersionOrBuilder
        public String getPolicyId() {
            return this.instance.getPolicyId();
        }

        @Override // com.welnera.mdm.google.PolicyVersionOrBuilder
        public ByteString getPolicyIdBytes() {
            return this.instance.getPolicyIdBytes();
        }

        @Override // com.welnera.mdm.google.PolicyVersionOrBuilder
        public boolean hasPolicyId() {
            return this.instance.hasPolicyId();
        }

        public Builder setPolicyId(String value) {
            copyOnWrite();
            this.instance.setPolicyId(value);
            return this;
        }

        public Builder setPolicyIdBytes(ByteString bytes) {
            copyOnWrite();
            this.instance.setPolicyIdBytes(bytes);
            return this;
        }

        private Builder() {
            super(PolicyVersion.DEFAULT_INSTANCE);
        }
    }
}
