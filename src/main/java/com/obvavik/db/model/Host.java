package com.obvavik.db.model;

/**
 * A host name the site answers on.
 */
public final class Host {

  private final String name;

  public Host(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
