package com.obvavik.db;

/**
 * Thrown when the database cannot be opened, queried or updated.
 */
public class DatabaseException extends Exception {

  private static final long serialVersionUID = 1L;

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
