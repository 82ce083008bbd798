package com.welnera.mdm.google;

import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

/**
 * Read-only view shared by the message and its builder, so app_status and version can be read from
 * either without building.
 */
public interface EnterprisePolicyStatusOrBuilder extends
    MessageLiteOrBuilder {

  /**
   * <code>repeated ApplicationStatus app_status = 1;</code>
   */
  List<ApplicationStatus> 
      getAppStatusList();
  /**
   * <code>repeated ApplicationStatus app_status = 1;</code>
   */
  ApplicationStatus getAppStatus(int index);
  /**
   * <code>repeated ApplicationStatus app_status = 1;</code>
   */
  int getAppStatusCount();

  /**
   * <code>PolicyVersion version = 2;</code>
   * @return Whether the version field is set.
   */
  boolean hasVersion();
  /**
   * <code>PolicyVersion version = 2;</code>
   * @return The version.
   */
  PolicyVersion getVersion();

  @Override
  MessageLite getDefaultInstanceForType();

  @Override
  boolean isInitialized();
}
