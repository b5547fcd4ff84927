/*
 * Stand-in for the maker's web framework, which no registry serves: the members that this project calls.
 */
package org.obvavik.berlioz;

/**
 * Thrown when the services cannot be loaded.
 */
public final class BerliozException extends Exception {

  private static final long serialVersionUID = 1L;

  public BerliozException(String message, Throwable cause) {
    super(message, cause);
  }
}
