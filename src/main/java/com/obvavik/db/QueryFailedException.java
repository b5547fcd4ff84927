/*
 * Signals a failed query: Database.query wraps each SQLException in it, and a required member that
 * is missing also raises it.
 */
package com.obvavik.db;

/**
 * Thrown when a query fails.
 */
public final class QueryFailedException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public QueryFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
