package com.obvavik.base.serial;

import com.obvavik.base.GroupProperties;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Prints members, groups, URIs and group properties.
 */
public final class UniversalPrinter {

  private final XMLOutputPrinter out;

  public UniversalPrinter(XMLOutputPrinter out) {
    this.out = out;
  }

  public void writeMember(Member member) throws IOException {
    writeMember(member, false, false, "member", null, false);
  }

  /**
   * @param email   Whether to write the member's email.
   * @param self    Whether the member is the signed-in user.
   * @param element The name of the element.
   * @param role    The member's role in a group, or null.
   * @param admin   Whether the member is a system administrator.
   */
  public void writeMember(Member member, boolean email, boolean self, String element, @Nullable String role, boolean admin)
      throws IOException {
    this.out.start(element, "id", member.getId(), "username", member.getUsername(), "email", email ? member.getEmail() : null,
        "self", self ? "true" : null, "role", role, "admin", admin ? "true" : null);
    this.out.end();
  }

  /**
   * @param type       Whether to write whether it is a project or a group.
   * @param members    Whether to write the number of members.
   * @param properties Whether to write the group properties.
   */
  public void writeGroup(Group group, boolean type, boolean members, boolean properties, Database db)
      throws IOException, DatabaseException {
    this.out.start("group", "id", group.getId(), "name", group.getName(), "type", type ? group.isProject() ? "project" : "group" : null,
        "members", members ? DatabaseQuery.countMembers(db, group) : null);
    if (properties) writeProperties(GroupProperties.get(db, group));
    this.out.end();
  }

  /**
   * @param groups Whether to write the groups that hold the URI, its default group first.
   */
  public void writeURI(URI uri, boolean groups, Database db) throws IOException, DatabaseException {
    this.out.start("uri", "id", uri.getId(), "path", uri.getPath(), "folder", uri.isFolder(), "external", uri.getExternal());
    if (groups) {
      for (Group group : DatabaseQuery.getGroupsForURI(db, uri.getId())) writeGroup(group, true, false, false, db);
    }
    this.out.end();
  }

  public void writeProperties(Properties properties) throws IOException {
    this.out.start("properties");
    for (String name : new TreeSet<>(properties.stringPropertyNames())) {
      this.out.start("property", "name", name, "value", properties.getProperty(name));
      this.out.end();
    }
    this.out.end();
  }

  public void flush() throws IOException {
    this.out.flush();
  }
}
