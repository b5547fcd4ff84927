/*
 * Immutable member row. The flags are kept as the raw comma-joined column and split again on each
 * call.
 */
package com.obvavik.db.model;

import java.util.Arrays;
import java.util.List;

/**
 * A member, with its comma-separated flags such as "admin".
 */
public final class Member {

  private final long id;

  private final String username;

  private final String email;

  private final String flags;

  public Member(long id, String username, String email, String flags) {
    this.id = id;
    this.username = username;
    this.email = email;
    this.flags = flags;
  }

  public long getId() {
    return this.id;
  }

  public String getUsername() {
    return this.username;
  }

  public String getEmail() {
    return this.email;
  }

  /**
   * Splits on bare commas without trimming, so "admin,x" gives two flags, but "admin, x" gives
   * "admin" and " x". The returned list is fixed-size and built anew each time.
   */
  public List<String> getFlags() {
    return Arrays.asList(this.flags.split(","));
  }
}
