package com.obvavik.db.model;

/**
 * A document or folder, internal or external, in its default group.
 */
public final class URI {

  private final long id;

  private final String path;

  private final boolean folder;

  private final boolean external;

  private final long groupId;

  public URI(long id, String path, boolean folder, boolean external, long groupId) {
    this.id = id;
    this.path = path;
    this.folder = folder;
    this.external = external;
    this.groupId = groupId;
  }

  public Long getId() {
    return this.id;
  }

  public String getPath() {
    return this.path;
  }

  public boolean isFolder() {
    return this.folder;
  }

  public Boolean getExternal() {
    return this.external;
  }

  /**
   * @return the ID of the URI's default group.
   */
  public long getGroupId() {
    return this.groupId;
  }
}
