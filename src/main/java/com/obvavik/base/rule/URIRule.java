package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for URIs.
 */
public final class URIRule {

  private URIRule() {
  }

  /**
   * @return the first group holding the URI that the member has access to, the default group first,
   *         or null.
   */
  public static @Nullable Group getGroupForURI(Database db, Long uriId, Permissions permissions) throws QueryFailedException {
    for (Group group : DatabaseQuery.getGroupsForURI(db, uriId)) {
      if (GroupRule.userHasAccess(group, permissions)) return group;
    }
    return null;
  }

  public static boolean isDefaultGroup(URI uri, Group group) {
    return uri.getGroupId() == group.getId();
  }
}
