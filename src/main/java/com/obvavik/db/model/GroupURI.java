package com.obvavik.db.model;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A URI as seen from a group, with the host it is served on.
 */
public final class GroupURI {

  private final @Nullable Host host;

  public GroupURI(@Nullable Host host) {
    this.host = host;
  }

  public @Nullable Host getHost() {
    return this.host;
  }
}
