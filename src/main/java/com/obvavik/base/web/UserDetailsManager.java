package com.obvavik.base.web;

import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Member;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Loads user details.
 */
public final class UserDetailsManager {

  /**
   * @param required Whether a missing member is an error rather than null.
   *
   * @throws QueryFailedException if the query fails, or the member is required and missing.
   */
  public @Nullable UserDetails get(Database db, Long memberId, boolean required) throws QueryFailedException {
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null && required) throw new QueryFailedException("No member " + memberId, null);
    return member == null ? null : new UserDetails(member.getFlags());
  }
}
