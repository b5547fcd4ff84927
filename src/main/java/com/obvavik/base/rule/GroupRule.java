package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;

import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for groups and projects.
 */
public final class GroupRule {

  /**
   * Names that no project may have.
   */
  public static final Set<String> RESERVED_PROJECT_NAMES = Set.of("admin", "public");

  private GroupRule() {
  }

  public static @Nullable Group getGroup(Database db, String name) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, name);
  }

  /**
   * @return whether the name is that of an administration group, ending with "-admin".
   */
  public static boolean isAdminGroup(String name) {
    return name.endsWith("-admin");
  }

  /**
   * @return whether the name is that of a public group, ending with "-public".
   */
  public static boolean isPublicGroup(String name) {
    return name.endsWith("-public");
  }

  public static boolean isProject(Group group) {
    return group.isProject();
  }

  /**
   * @return whether the member is in the group, or a system administrator.
   */
  public static boolean userHasAccess(Group group, Permissions permissions) {
    return permissions.getAdminSystem() || permissions.getDisplayGroups().contains(group.getName());
  }
}
