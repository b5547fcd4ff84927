/*
 * Always denies, yet the servlet still answers 401 or 403 depending on sign-in.
 */
package com.obvavik.base.permission;

/**
 * Allows no one.
 */
public final class ForbiddenCheck extends PermissionCheck {

  public ForbiddenCheck() {
    super(null, null);
  }

  @Override
  boolean allows(Permissions permissions) {
    return false;
  }
}
