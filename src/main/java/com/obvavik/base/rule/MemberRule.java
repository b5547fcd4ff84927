package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import java.util.Collection;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Rules for members.
 */
public final class MemberRule {

  private MemberRule() {
  }

  /**
   * @return the member with the username, or null.
   */
  public static @Nullable Member getMember(Database db, String username) throws QueryFailedException {
    return DatabaseQuery.getMemberByUsername(db, username);
  }

  /**
   * @return whether the flags include "admin", a system administrator.
   */
  public static boolean isAdministrator(Collection<String> flags) {
    return flags.contains("admin");
  }
}
