/*
 * Allows anyone whose request resolved to a stored member; the flags play no part.
 */
package com.obvavik.base.permission;

/**
 * Allows any signed-in member.
 */
public final class AuthenticatedInternalCheck extends PermissionCheck {

  public AuthenticatedInternalCheck() {
    super(null, null);
  }

  @Override
  boolean allows(Permissions permissions) {
    return permissions.getMemberId() != null;
  }
}
