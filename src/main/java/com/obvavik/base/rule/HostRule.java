package com.obvavik.base.rule;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.util.Objects;

/**
 * Rules for host names.
 */
public final class HostRule {

  private HostRule() {
  }

  /**
   * @return the host that the name is an alias of, or the name itself.
   */
  public static String resolveAlias(Database db, String host) throws QueryFailedException {
    return Objects.requireNonNullElse(DatabaseQuery.getHostForAlias(db, host), host);
  }
}
