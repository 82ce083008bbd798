package com.welnera.mdm.google;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public final class EnterprisePolicyStatus extends
    com.google.protobuf.GeneratedMessageLite<
        EnterprisePolicyStatus, EnterprisePolicyStatus.Builder> implements
    EnterprisePolicyStatusOrBuilder {
  private EnterprisePolicyStatus() {
    appStatus_ = emptyProtobufList();
  }

  private int bitField0_;
  public static final int APP_STATUS_FIELD_NUMBER = 1;
  private com.google.protobuf.Internal.ProtobufList<ApplicationStatus> appStatus_;
  /**
   * <code>repeated ApplicationStatus app_status = 1;</code>
   */
  @Override
  public List<ApplicationStatus> getAppStatusList() {
    return appStatus_;
  }
  /**
   * <code>repeated ApplicationStatus app_status = 1;</code>
   */
  public List<? extends ApplicationStatusOrBuilder>
      getAppStatusOrBuilderList() {
    return appStatus_;
  }
  /**
   * <code>repeated ApplicationStatus app_status = 1;</code>
   */
  @Override
  public int getAppStatusCount() {
    return appStatus_.size();
  }
  /**
   * <code>repeated ApplicationStatus app_status = 1;</code>
   */
  @Override
  public ApplicationStatus getAppStatus(int index) {
    return appStatus_.get(index);
  }
  /**
   * <code>repeated ApplicationStatus app_status = 1;</code>
   */
  public ApplicationStatusOrBuilder getAppStatusOrBuilder(
      int index) {
    return appStatus_.get(index);
  }

  /**
   * Replaces an immutable list with a mutable copy before it is changed.
   */
  private void ensureAppStatusIsMutable() {
    com.google.protobuf.Internal.ProtobufList<ApplicationStatus> tmpList = appStatus_;
    if (!tmpList.isModifiable()) {
      appStatus_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmpList);
    }
  }

  private void setAppStatus(
      int index, ApplicationStatus value) {
    value.getClass();
    ensureAppStatusIsMutable();
    appStatus_.set(index, value);
  }

  private void addAppStatus(ApplicationStatus value) {
    value.getClass();
    ensureAppStatusIsMutable();
    appStatus_.add(value);
  }

  private void addAppStatus(
      int index, ApplicationStatus value) {
    value.getClass();
    ensureAppStatusIsMutable();
    appStatus_.add(index, value);
  }

  private void addAllAppStatus(
      Iterable<? extends ApplicationStatus> values) {
    ensureAppStatusIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, appStatus_);
  }

  private void clearAppStatus() {
    appStatus_ = emptyProtobufList();
  }

  private void removeAppStatus(int index) {
    ensureAppStatusIsMutable();
    appStatus_.remove(index);
  }

  public static final int VERSION_FIELD_NUMBER = 2;
  private PolicyVersion version_;
  /**
   * <code>PolicyVersion version = 2;</code>
   * @return Whether the version field is set.
   */
  @Override
  public boolean hasVersion() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>PolicyVersion version = 2;</code>
   * @return The version.
   */
  @Override
  public PolicyVersion getVersion() {
    return version_ == null ? PolicyVersion.getDefaultInstance() : version_;
  }

  /**
   * Sets the value of the {@link #version_} field.
   */
  private void setVersion(PolicyVersion value) {
    value.getClass();
    version_ = value;
    bitField0_ |= 0x00000001;
  }

  /**
   * Merges the {@code value} into the {@link #version_} field.
   */
  private void mergeVersion(PolicyVersion value) {
    value.getClass();
    PolicyVersion currentV = version_;
    if (currentV != null && currentV != PolicyVersion.getDefaultInstance()) {
      version_ = PolicyVersion.newBuilder(version_).mergeFrom(value).buildPartial();
    } else {
      version_ = value;
    }
    bitField0_ |= 0x00000001;
  }
  /**
   * Clears the value of the {@link #version_} field.
   */
  private void clearVersion() {
    version_ = null;
    bitField0_ = (bitField0_ & ~0x00000001);
  }

  public static EnterprisePolicyStatus parseFrom(
          ByteBuffer data)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static EnterprisePolicyStatus parseFrom(
          ByteBuffer data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static EnterprisePolicyStatus parseFrom(
          com.google.protobuf.ByteString data)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static EnterprisePolicyStatus parseFrom(
          com.google.protobuf.ByteString data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static EnterprisePolicyStatus parseFrom(byte[] data)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static EnterprisePolicyStatus parseFrom(
          byte[] data,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static EnterprisePolicyStatus parseFrom(InputStream input)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static EnterprisePolicyStatus parseFrom(
          InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static EnterprisePolicyStatus parseDelimitedFrom(InputStream input)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static EnterprisePolicyStatus parseDelimitedFrom(
          InputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static EnterprisePolicyStatus parseFrom(
          com.google.protobuf.CodedInputStream input)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static EnterprisePolicyStatus parseFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static EnterprisePolicyStatus.Builder newBuilder() {
    return (EnterprisePolicyStatus.Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static EnterprisePolicyStatus.Builder newBuilder(EnterprisePolicyStatus prototype) {
    return (EnterprisePolicyStatus.Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        EnterprisePolicyStatus, Builder> implements
      EnterprisePolicyStatusOrBuilder {
    // Construct using EnterprisePolicyStatus.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    @Override
    public List<ApplicationStatus> getAppStatusList() {
      return Collections.unmodifiableList(
          instance.getAppStatusList());
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    @Override
    public int getAppStatusCount() {
      return instance.getAppStatusCount();
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    @Override
    public ApplicationStatus getAppStatus(int index) {
      return instance.getAppStatus(index);
    }

    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    public Builder clearAppStatus() {
      copyOnWrite();
      instance.clearAppStatus();
      return this;
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    public Builder setAppStatus(
        int index, ApplicationStatus value) {
      copyOnWrite();
      instance.setAppStatus(index, value);
      return this;
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    public Builder setAppStatus(
        int index, ApplicationStatus.Builder builderForValue) {
      copyOnWrite();
      instance.setAppStatus(index,
          builderForValue.build());
      return this;
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    public Builder addAppStatus(ApplicationStatus value) {
      copyOnWrite();
      instance.addAppStatus(value);
      return this;
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    public Builder addAppStatus(
        int index, ApplicationStatus value) {
      copyOnWrite();
      instance.addAppStatus(index, value);
      return this;
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    public Builder addAppStatus(
        ApplicationStatus.Builder builderForValue) {
      copyOnWrite();
      instance.addAppStatus(builderForValue.build());
      return this;
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    public Builder addAppStatus(
        int index, ApplicationStatus.Builder builderForValue) {
      copyOnWrite();
      instance.addAppStatus(index, builderForValue.build());
      return this;
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    public Builder addAllAppStatus(
        Iterable<? extends ApplicationStatus> values) {
      copyOnWrite();
      instance.addAllAppStatus(values);
      return this;
    }
    /**
     * <code>repeated ApplicationStatus app_status = 1;</code>
     */
    public Builder removeAppStatus(int index) {
      copyOnWrite();
      instance.removeAppStatus(index);
      return this;
    }

    /**
     * <code>PolicyVersion version = 2;</code>
     * @return Whether the version field is set.
     */
    @Override
    public boolean hasVersion() {
      return instance.hasVersion();
    }
    /**
     * <code>PolicyVersion version = 2;</code>
     * @return The version.
     */
    @Override
    public PolicyVersion getVersion() {
      return instance.getVersion();
    }
    /**
     * <code>PolicyVersion version = 2;</code>
     */
    public Builder setVersion(PolicyVersion value) {
      copyOnWrite();
      instance.setVersion(value);
      return this;
    }
    /**
     * <code>PolicyVersion version = 2;</code>
     */
    public Builder setVersion(
        PolicyVersion.Builder builderForValue) {
      copyOnWrite();
      instance.setVersion(builderForValue.build());
      return this;
    }
    /**
     * <code>PolicyVersion version = 2;</code>
     */
    public Builder mergeVersion(PolicyVersion value) {
      copyOnWrite();
      instance.mergeVersion(value);
      return this;
    }
    /**
     * <code>PolicyVersion version = 2;</code>
     */
    public Builder clearVersion() {
      copyOnWrite();
      instance.clearVersion();
      return this;
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new EnterprisePolicyStatus();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "bitField0_",
            "appStatus_",
            ApplicationStatus.class,
            "version_",
          };
          String info =
              "\u0001\u0002\u0000\u0001\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u001b\u0002" +
              "\u1009\u0000";
        return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<EnterprisePolicyStatus> parser = PARSER;
        if (parser == null) {
          synchronized (EnterprisePolicyStatus.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<EnterprisePolicyStatus>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
    }
    throw new UnsupportedOperationException();
  }


  private static final EnterprisePolicyStatus DEFAULT_INSTANCE;
  static {
    EnterprisePolicyStatus defaultInstance = new EnterprisePolicyStatus();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
        EnterprisePolicyStatus.class, defaultInstance);
  }

  public static EnterprisePolicyStatus getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<EnterprisePolicyStatus> PARSER;

  public static com.google.protobuf.Parser<EnterprisePolicyStatus> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
