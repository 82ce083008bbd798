package com.welnera.mdm.google;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;

public final class AutoInstallStatus extends
        GeneratedMessageLite<AutoInstallStatus, AutoInstallStatus.Builder> implements
        AutoInstallStatusOrBuilder {
    private AutoInstallStatus() {
    }

    private int bitField0_;
    public static final int ERROR_FIELD_NUMBER = 1;
    private int error_;
    public static final int STATE_FIELD_NUMBER = 2;
    private int state_;

    @Override
    public boolean hasError() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    @Override
    public EnterpriseAutoInstallError getError() {
        EnterpriseAutoInstallError result = EnterpriseAutoInstallError.forNumber(error_);
        return result == null ? EnterpriseAutoInstallError.ENTERPRISE_AUTO_INSTALL_ERROR_UNKNOWN : result;
    }

    private void setError(EnterpriseAutoInstallError value) {
        error_ = value.getNumber();
        bitField0_ |= 0x00000001;
    }

    @SuppressWarnings("unused")
    private void clearError() {
        bitField0_ = (bitField0_ & ~0x00000001);
        error_ = 0;
    }

    @Override
    public boolean hasState() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    @Override
    public EnterpriseAutoInstallState getState() {
        EnterpriseAutoInstallState result = EnterpriseAutoInstallState.forNumber(state_);
        return result == null ? EnterpriseAutoInstallState.INSTALL_STATE_UNKNOWN : result;
    }

    private void setState(EnterpriseAutoInstallState value) {
        state_ = value.getNumber();
        bitField0_ |= 0x00000002;
    }

    @SuppressWarnings("unused")
    private void clearState() {
        bitField0_ = (bitField0_ & ~0x00000002);
        state_ = 0;
    }

    public static AutoInstallStatus parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static AutoInstallStatus parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AutoInstallStatus parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static AutoInstallStatus parseFrom(
            CodedInputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static AutoInstallStatus parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AutoInstallStatus parseFrom(
            InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static AutoInstallStatus parseDelimitedFrom(
            InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input);
    }

    public static AutoInstallStatus parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AutoInstallStatus parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static AutoInstallStatus parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static AutoInstallStatus parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static AutoInstallStatus parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(AutoInstallStatus prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<AutoInstallStatus, Builder> implements
            AutoInstallStatusOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        @Override
        public boolean hasError() {
            return instance.hasError();
        }

        @Override
        public EnterpriseAutoInstallError getError() {
            return instance.getError();
        }

        public Builder setError(EnterpriseAutoInstallError value) {
            copyOnWrite();
            instance.setError(value);
            return this;
        }

        public Builder clearError() {
            copyOnWrite();
            instance.clearError();
            return this;
        }

        @Override
        public boolean hasState() {
            return instance.hasState();
        }

        @Override
        public EnterpriseAutoInstallState getState() {
            return instance.getState();
        }

        public Builder setState(EnterpriseAutoInstallState value) {
            copyOnWrite();
            instance.setState(value);
            return this;
        }

        public Builder clearState() {
            copyOnWrite();
            instance.clearState();
            return this;
        }

    }

    @Override
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new AutoInstallStatus();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "bitField0_",
                        "error_",
                        EnterpriseAutoInstallError.internalGetVerifier(),
                        "state_",
                        EnterpriseAutoInstallState.internalGetVerifier(),
                };
                String info =
                        "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u180c\u0000\u0002" +
                                "\u180c\u0001";
                return GeneratedMessageLite.newMessageInfo(
                        DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<AutoInstallStatus> parser = PARSER;
                if (parser == null) {
                    synchronized (AutoInstallStatus.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<
                                            AutoInstallStatus>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                return Byte.valueOf((byte) 1);
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }

    private static final AutoInstallStatus DEFAULT_INSTANCE;

    static {
        AutoInstallStatus defaultInstance = new AutoInstallStatus();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                AutoInstallStatus.class, defaultInstance);
    }

    public static AutoInstallStatus getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<AutoInstallStatus> PARSER;

    public static Parser<AutoInstallStatus> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

}
