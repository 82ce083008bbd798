package com.google.android.apps.work.dpcsupport;

/** The user that enterprise authentication signed in. */
public class EnterpriseUserInfo {
  private final String email;
  private final String userId;
  private final boolean authenticatedByGoogle;

  public EnterpriseUserInfo(String email, String userId, boolean authenticatedByGoogle) {
    this.email = email;
    this.userId = userId;
    this.authenticatedByGoogle = authenticatedByGoogle;
  }

  public String getEmail() {
    return email;
  }
}
