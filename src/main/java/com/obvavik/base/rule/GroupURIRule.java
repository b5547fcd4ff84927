package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for group URIs.
 */
public final class GroupURIRule {

  private GroupURIRule() {
  }

  /**
   * Reads the database on a connection of its own.
   *
   * @return the group URI of the first URI whose default group is this group, or null.
   *
   * @throws GetCollectionException if the group URIs cannot be loaded.
   */
  public static @Nullable GroupURI getDefaultGroupURI(Group group) throws GetCollectionException {
    try {
      Database db = Database.open();
      try {
        return DatabaseQuery.getDefaultGroupURI(db, group);
      } finally {
        db.close();
      }
    } catch (DatabaseException ex) {
      throw new GetCollectionException("Unable to load the group URIs of " + group.getName(), ex);
    }
  }
}
