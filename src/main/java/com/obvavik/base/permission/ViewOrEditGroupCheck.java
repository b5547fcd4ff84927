package com.obvavik.base.permission;

import com.obvavik.db.model.Group;

/**
 * Allows the members who may view or edit the group.
 */
public final class ViewOrEditGroupCheck extends PermissionCheck {

  public ViewOrEditGroupCheck(Group group) {
    super(group, null);
  }

  @Override
  boolean allows(Permissions permissions) {
    return permissions.getViewGroup() || permissions.getEditGroup();
  }
}
