package com.obvavik.base.permission;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Fills the permissions of the signed-in member and runs permission checks.
 */
public final class PermissionManager {

  private static final String VIEW = "view-group view-uri view-members";

  private static final String CONTRIBUTE = VIEW + " add-xlinks add-urls add-edit-xlinks add-workflow-xlinks"
      + " edit-uri edit-xlinks archive-xlinks delete-xlinks";

  private static final String MANAGE = CONTRIBUTE + " edit-group edit-all-xlinks edit-all-urls approve-all-xlinks"
      + " archive-all-xlinks assign-all-xlinks delete-all-xlinks archive-uri delete-uri config-project set-groups";

  /**
   * The flags that each role grants in its group; a system administrator gets every flag.
   */
  private static final Map<String, String> ROLES = Map.of("viewer", VIEW, "contributor", CONTRIBUTE, "manager", MANAGE);

  private static final String ALL = MANAGE + " archive-group delete-group admin-database admin-system";

  private PermissionManager() {
  }

  /**
   * Stands in for the licence server, which cannot be reached: it always refuses.
   *
   * @return false: the licence does not allow more access.
   */
  public static boolean checkAllowed() {
    return false;
  }

  /**
   * Fills the permissions with the signed-in member, the names of its groups and the flags its role
   * grants in the checked group, then runs the check.
   *
   * @return whether the check allows access.
   *
   * @throws DatabaseException if the member or its groups cannot be loaded.
   */
  public static boolean check(HttpServletRequest req, Database db, Permissions permissions, PermissionCheck check)
      throws DatabaseException {
    String username = SecurityUtils.getUsername(req);
    Member member = username == null ? null : MemberRule.getMember(db, username);
    permissions.memberId = member == null ? null : member.getId();
    permissions.displayGroups.clear();
    permissions.flags.clear();
    if (member != null) {
      Map<Group, String> roles = DatabaseQuery.getMemberships(db, member.getId());
      roles.keySet().forEach(g -> permissions.displayGroups.add(g.getName()));
      String flags = MemberRule.isAdministrator(member.getFlags()) ? ALL
          : ROLES.get(Objects.toString(roles.get(checkedGroup(db, permissions, check)), ""));
      if (flags != null) permissions.flags.addAll(Arrays.asList(flags.split(" ")));
    }
    return check.allows(permissions);
  }

  /**
   * A URI is checked in the given group only if the group holds it, else in any group of the
   * member's that holds it.
   */
  private static @Nullable Group checkedGroup(Database db, Permissions permissions, PermissionCheck check)
      throws DatabaseException {
    if (check.uri == null) return check.group;
    if (check.group == null) return URIRule.getGroupForURI(db, check.uri.getId(), permissions);
    return DatabaseQuery.getGroupsForURI(db, check.uri.getId()).contains(check.group) ? check.group : null;
  }

  /**
   * Same as {@link #check(HttpServletRequest, Database, Permissions, PermissionCheck)}; a database
   * failure denies access. The response and the last flag are not used by these checks.
   */
  public static boolean check(HttpServletRequest req, HttpServletResponse res, Database db, Permissions permissions,
      PermissionCheck check, boolean sendError) {
    try {
      return check(req, db, permissions, check);
    } catch (DatabaseException ex) {
      LoggerFactory.getLogger(PermissionManager.class).error("Unable to check permissions", ex);
      return false;
    }
  }
}
