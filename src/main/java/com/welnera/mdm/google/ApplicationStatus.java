package com.welnera.mdm.google;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class ApplicationStatus extends
        GeneratedMessageLite<ApplicationStatus, ApplicationStatus.Builder> implements
        ApplicationStatusOrBuilder {
    private ApplicationStatus() {
    }

    public static final int PACKAGE_NAME_FIELD_NUMBER = 1;
    private int bitField0_;
    private String packageName_ = "";
    public static final int INSTALL_STATUS_FIELD_NUMBER = 2;
    private AutoInstallStatus installStatus_;

    @Override
    public boolean hasPackageName() {
        return ((bitField0_ & 0x00000001) != 0);
    }

    @Override
    public String getPackageName() {
        return packageName_;
    }

    @Override
    public ByteString getPackageNameBytes() {
        return ByteString.copyFromUtf8(packageName_);
    }

    private void setPackageName(
            String value) {
        Objects.requireNonNull(value);
        bitField0_ |= 0x00000001;
        packageName_ = value;
    }

    @SuppressWarnings("unused")
    private void clearPackageName() {
        bitField0_ = (bitField0_ & ~0x00000001);
        packageName_ = getDefaultInstance().getPackageName();
    }

    private void setPackageNameBytes(
            ByteString value) {
        packageName_ = value.toStringUtf8();
        bitField0_ |= 0x00000001;
    }

    @Override
    public boolean hasInstallStatus() {
        return ((bitField0_ & 0x00000002) != 0);
    }

    @Override
    public AutoInstallStatus getInstallStatus() {
        return installStatus_ == null ? AutoInstallStatus.getDefaultInstance() : installStatus_;
    }

    private void setInstallStatus(
            AutoInstallStatus value) {
        Objects.requireNonNull(value);
        installStatus_ = value;
        bitField0_ |= 0x00000002;
    }

    @SuppressWarnings("unused")
    private void clearInstallStatus() {
        installStatus_ = null;
        bitField0_ = (bitField0_ & ~0x00000002);
    }

    private void mergeInstallStatus(AutoInstallStatus value) {
        Objects.requireNonNull(value);
        if (installStatus_ != null &&
                installStatus_ != AutoInstallStatus.getDefaultInstance()) {
            installStatus_ =
                    AutoInstallStatus.newBuilder(installStatus_).mergeFrom(value).buildPartial();
        } else {
            installStatus_ = value;
        }
        bitField0_ |= 0x00000002;
    }

    public static ApplicationStatus parseFrom(
            ByteBuffer data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ApplicationStatus parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ApplicationStatus parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ApplicationStatus parseFrom(
            CodedInputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static ApplicationStatus parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ApplicationStatus parseFrom(
            InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }

    public static ApplicationStatus parseDelimitedFrom(
            InputStream input)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input);
    }

    public static ApplicationStatus parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseDelimitedFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ApplicationStatus parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ApplicationStatus parseFrom(
            byte[] data)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }

    public static ApplicationStatus parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ApplicationStatus parseFrom(
            ByteBuffer data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ApplicationStatus prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder extends
            GeneratedMessageLite.Builder<ApplicationStatus, Builder> implements
            ApplicationStatusOrBuilder {
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        @Override
        public boolean hasPackageName() {
            return instance.hasPackageName();
        }

        @Override
        public String getPackageName() {
            return instance.getPackageName();
        }

        @Override
        public ByteString getPackageNameBytes() {
            return instance.getPackageNameBytes();
        }

        public Builder setPackageName(String value) {
            copyOnWrite();
            instance.setPackageName(value);
            return this;
        }

        public Builder clearPackageName() {
            copyOnWrite();
            instance.clearPackageName();
            return this;
        }

        public Builder setPackageNameBytes(ByteString value) {
            copyOnWrite();
            instance.setPackageNameBytes(value);
            return this;
        }

        @Override
        public boolean hasInstallStatus() {
            return instance.hasInstallStatus();
        }

        @Override
        public AutoInstallStatus getInstallStatus() {
            return instance.getInstallStatus();
        }

        public Builder setInstallStatus(AutoInstallStatus value) {
            copyOnWrite();
            instance.setInstallStatus(value);
            return this;
        }

        public Builder setInstallStatus(
                AutoInstallStatus.Builder builderForValue) {
            copyOnWrite();
            instance.setInstallStatus(builderForValue.build());
            return this;
        }

        public Builder clearInstallStatus() {
            copyOnWrite();
            instance.clearInstallStatus();
            return this;
        }

        public Builder mergeInstallStatus(AutoInstallStatus value) {
            copyOnWrite();
            instance.mergeInstallStatus(value);
            return this;
        }

    }

    @Override
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new ApplicationStatus();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[]{
                        "bitField0_",
                        "packageName_",
                        "installStatus_",
                };
                String info =
                        "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u1008\u0000\u0002" +
                                "\u1009\u0001";
                return GeneratedMessageLite.newMessageInfo(
                        DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                Parser<ApplicationStatus> parser = PARSER;
                if (parser == null) {
                    synchronized (ApplicationStatus.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<
                                            ApplicationStatus>(DEFAULT_INSTANCE);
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

    private static final ApplicationStatus DEFAULT_INSTANCE;

    static {
        ApplicationStatus defaultInstance = new ApplicationStatus();
        DEFAULT_INSTANCE = defaultInstance;
        GeneratedMessageLite.registerDefaultInstance(
                ApplicationStatus.class, defaultInstance);
    }

    public static ApplicationStatus getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile Parser<ApplicationStatus> PARSER;

    public static Parser<ApplicationStatus> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }

}
