/*
 * Grants access on the admin-system flag, or also on admin-database when constructed with true.
 */
package com.obvavik.base.permission;

/**
 * Allows system administrators.
 */
public final class AdminSystemCheck extends PermissionCheck {

  /**
   * Whether database administrators are allowed too.
   */
  private final boolean database;

  public AdminSystemCheck() {
    this(false);
  }

  public AdminSystemCheck(boolean database) {
    // No group or URI means no role flags; only administrators receive these two flags.
    super(null, null);
    this.database = database;
  }

  @Override
  boolean allows(Permissions permissions) {
    return permissions.getAdminSystem() || this.database && permissions.getAdminDatabase();
  }
}
