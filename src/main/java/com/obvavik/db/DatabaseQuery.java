/*
 * Static read-only queries that turn rows of the group, member, uri, membership, link, reference,
 * host and property tables into model objects. Each method passes SQL with ? placeholders, its
 * arguments and a row mapper to Database.query, which binds the arguments in order. Single-object
 * lookups pass the list through first(), so no rows give null and any extra rows are ignored.
 */
package com.obvavik.db;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Host;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The queries that load groups, members, URIs and hosts.
 */
public final class DatabaseQuery {

  /**
   * Ends in a space so callers can append WHERE, JOIN or LEFT JOIN directly; group() reads its
   * three columns by position.
   */
  private static final String GROUP = "SELECT g.id, g.name, g.project FROM grp g ";

  /**
   * Column order id, username, email, flags must match the positions read in member().
   */
  private static final String MEMBER = "SELECT id, username, email, flags FROM member ";

  private DatabaseQuery() {
  }

  public static @Nullable Group getGroupById(Database db, long id) throws QueryFailedException {
    return first(db.query(DatabaseQuery::group, GROUP + "WHERE g.id = ?", id));
  }

  public static @Nullable Group getGroupByName(Database db, String name) throws QueryFailedException {
    return first(db.query(DatabaseQuery::group, GROUP + "WHERE g.name = ?", name));
  }

  public static @Nullable URI getURIById(Database db, long id) throws QueryFailedException {
    // Columns are read by position: id, path, folder, external, then group_id, the URI's default
    // group.
    return first(db.query(rs -> new URI(rs.getLong(1), rs.getString(2), rs.getBoolean(3), rs.getBoolean(4), rs.getLong(5)),
        "SELECT id, path, folder, external, group_id FROM uri WHERE id = ?", id));
  }

  public static @Nullable Member getMemberById(Database db, Long id) throws QueryFailedException {
    return first(db.query(DatabaseQuery::member, MEMBER + "WHERE id = ?", id));
  }

  public static @Nullable Member getMemberByUsername(Database db, String username) throws QueryFailedException {
    return first(db.query(DatabaseQuery::member, MEMBER + "WHERE username = ?", username));
  }

  /**
   * @return the member's groups, each with the member's role in it.
   */
  public static Map<Group, String> getMemberships(Database db, long memberId) throws QueryFailedException {
    Map<Group, String> roles = new LinkedHashMap<>();
    // Each row becomes a pair of the group (columns 1-3) and its role (column 4). ORDER BY g.id
    // with a LinkedHashMap keeps ascending group order; a repeated group keeps its first position
    // but the last role.
    for (Object[] row : db.query(rs -> new Object[] { group(rs), rs.getString(4) },
        "SELECT g.id, g.name, g.project, m.role FROM grp g JOIN membership m ON m.group_id = g.id WHERE m.member_id = ? ORDER BY g.id",
        memberId)) {
      roles.put((Group) row[0], (String) row[1]);
    }
    return roles;
  }

  public static int countMembers(Database db, Group group) throws QueryFailedException {
    // COUNT(*) returns exactly one row, 0 for a group with no members, so get(0) always finds a
    // value.
    return db.query(rs -> rs.getInt(1), "SELECT COUNT(*) FROM membership WHERE group_id = ?", group.getId()).get(0);
  }

  /**
   * @return the URI's default group first, then the other groups it is in.
   */
  public static List<Group> getGroupsForURI(Database db, Long uriId) throws QueryFailedException {
    // uriId is bound twice, for the link join and for the uri row. A group qualifies if linked or
    // if it is the default; ORDER BY puts the default first, then the rest by id. Example: default
    // 7 with links to 3 and 9 gives 7, 3, 9.
    return db.query(DatabaseQuery::group, GROUP + "LEFT JOIN group_uri gu ON gu.group_id = g.id AND gu.uri_id = ?"
        + " JOIN uri u ON u.id = ? WHERE gu.uri_id IS NOT NULL OR u.group_id = g.id ORDER BY u.group_id = g.id DESC, g.id", uriId, uriId);
  }

  /**
   * @return the groups that refer to the URI through cross-references or comments.
   */
  public static Set<Group> getGroupsByURIReverseXRefsComments(Database db, Long uriId) throws QueryFailedException {
    // The set keeps id order and drops repeats, since a group referring to the URI several times
    // compares equal by id.
    return new LinkedHashSet<>(db.query(DatabaseQuery::group,
        GROUP + "JOIN uri_reference r ON r.group_id = g.id WHERE r.uri_id = ? ORDER BY g.id", uriId));
  }

  /**
   * @return the group URI of the first URI whose default group is this group.
   */
  public static @Nullable GroupURI getDefaultGroupURI(Database db, Group group) throws QueryFailedException {
    // Only links whose URI has this group as its default count, and the lowest uri id wins. A link
    // without a host row gives a GroupURI with a null host.
    return first(db.query(rs -> new GroupURI(rs.getString(1) == null ? null : new Host(rs.getString(1))),
        "SELECT h.name FROM group_uri gu JOIN uri u ON u.id = gu.uri_id LEFT JOIN host h ON h.id = gu.host_id"
        + " WHERE gu.group_id = ? AND u.group_id = gu.group_id ORDER BY u.id", group.getId()));
  }

  /**
   * @return the name of the host that the alias stands for, or null.
   */
  public static @Nullable String getHostForAlias(Database db, String alias) throws QueryFailedException {
    return first(db.query(rs -> rs.getString(1),
        "SELECT h.name FROM host_alias a JOIN host h ON h.id = a.host_id WHERE a.alias = ?", alias));
  }

  public static Properties getGroupProperties(Database db, Group group) throws QueryFailedException {
    Properties properties = new Properties();
    // Rows arrive sorted by name; if a name repeats, the last content wins.
    for (String[] p : db.query(rs -> new String[] { rs.getString(1), rs.getString(2) },
        "SELECT name, content FROM group_property WHERE group_id = ? ORDER BY name", group.getId())) {
      properties.setProperty(p[0], p[1]);
    }
    return properties;
  }

  private static <T> @Nullable T first(List<T> rows) {
    return rows.isEmpty() ? null : rows.get(0);
  }

  private static Group group(ResultSet rs) throws SQLException {
    return new Group(rs.getLong(1), rs.getString(2), rs.getBoolean(3));
  }

  private static Member member(ResultSet rs) throws SQLException {
    return new Member(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4));
  }
}
