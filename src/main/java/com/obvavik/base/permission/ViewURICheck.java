package com.obvavik.base.permission;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Allows the members who may view the URI, in the given group or in any group that holds it.
 */
public final class ViewURICheck extends PermissionCheck {

  public ViewURICheck(URI uri) {
    super(null, uri);
  }

  public ViewURICheck(@Nullable Group group, URI uri) {
    super(group, uri);
  }

  @Override
  boolean allows(Permissions permissions) {
    return permissions.getViewURI();
  }
}
