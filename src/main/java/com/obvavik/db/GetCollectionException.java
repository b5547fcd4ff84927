package com.obvavik.db;

/**
 * Thrown when a collection of objects cannot be loaded.
 */
public final class GetCollectionException extends DatabaseException {

  private static final long serialVersionUID = 1L;

  public GetCollectionException(String message, Throwable cause) {
    super(message, cause);
  }
}
