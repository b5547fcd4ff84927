package com.obvavik.db;

/**
 * Thrown when the database cannot be opened.
 */
public final class OpenDatabaseException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public OpenDatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
