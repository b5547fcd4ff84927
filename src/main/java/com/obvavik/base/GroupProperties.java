/*
 * Reads a group's properties from the database and passes them to a printer; a missing group gives
 * an empty set, so callers need no null check.
 */
package com.obvavik.base;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.util.Properties;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The properties of a group, such as errorReportAddress.
 */
public final class GroupProperties {

  private GroupProperties() {
  }

  /**
   * @return the group's properties, none without a group.
   */
  public static Properties get(Database db, @Nullable Group group) throws DatabaseException {
    // A null group skips the query entirely, so no database access happens and print writes an
    // empty property set.
    return group == null ? new Properties() : DatabaseQuery.getGroupProperties(db, group);
  }

  public static void print(@Nullable Group group, Database db, UniversalPrinter printer) throws DatabaseException, IOException {
    printer.writeProperties(get(db, group));
  }
}
