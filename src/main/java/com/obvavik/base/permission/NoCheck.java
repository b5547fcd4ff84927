package com.obvavik.base.permission;

/**
 * Allows everyone; it only fills the permissions.
 */
public final class NoCheck extends PermissionCheck {

  public NoCheck() {
    super(null, null);
  }

  @Override
  boolean allows(Permissions permissions) {
    return true;
  }
}
