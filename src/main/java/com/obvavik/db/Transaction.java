package com.obvavik.db;

import java.sql.SQLException;

import org.slf4j.LoggerFactory;

/**
 * A transaction on one database connection.
 */
public final class Transaction {

  private final Database database;

  public Transaction(Database database) {
    this.database = database;
  }

  /**
   * Turns auto-commit off.
   *
   * @throws StartTransactionException if the transaction cannot start.
   */
  public void begin() throws StartTransactionException {
    try {
      this.database.connection.setAutoCommit(false);
    } catch (SQLException ex) {
      throw new StartTransactionException(ex.getMessage(), ex);
    }
  }

  /**
   * @param serviceId The ID of the service that made the changes.
   *
   * @throws DatabaseException if the commit fails.
   */
  public void commit(String serviceId) throws DatabaseException {
    try {
      this.database.connection.commit();
    } catch (SQLException ex) {
      throw new DatabaseException("Unable to commit " + serviceId, ex);
    }
  }

  /**
   * Rolls back, logging any failure.
   */
  public void abort() {
    try {
      this.database.connection.rollback();
    } catch (SQLException ex) {
      LoggerFactory.getLogger(Transaction.class).warn("Unable to roll back", ex);
    }
  }
}
