package com.obvavik.db;

/**
 * Thrown when a transaction cannot be started.
 */
public final class StartTransactionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public StartTransactionException(String message, Throwable cause) {
    super(message, cause);
  }
}
