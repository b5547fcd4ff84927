package com.obvavik.base.permission;

import com.obvavik.db.model.Group;

/**
 * Allows the members who may edit the group.
 */
public final class EditGroupCheck extends PermissionCheck {

  public EditGroupCheck(Group group) {
    super(group, null);
  }

  @Override
  boolean allows(Permissions permissions) {
    return permissions.getEditGroup();
  }
}
