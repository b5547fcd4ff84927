package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * One question asked of the permissions of a member in the checked group.
 */
public abstract class PermissionCheck {

  /**
   * The group checked, or null to check the URI in any group that holds it.
   */
  final @Nullable Group group;

  /**
   * The URI checked, or null.
   */
  final @Nullable URI uri;

  PermissionCheck(@Nullable Group group, @Nullable URI uri) {
    this.group = group;
    this.uri = uri;
  }

  /**
   * @return whether the filled permissions grant access.
   */
  abstract boolean allows(Permissions permissions);
}
