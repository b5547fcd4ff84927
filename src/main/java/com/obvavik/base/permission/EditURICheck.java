package com.obvavik.base.permission;

import com.obvavik.db.model.Group;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Allows the members who may edit documents in the group.
 */
public final class EditURICheck extends PermissionCheck {

  public EditURICheck(@Nullable Group group) {
    super(group, null);
  }

  @Override
  boolean allows(Permissions permissions) {
    return permissions.getEditURI();
  }
}
