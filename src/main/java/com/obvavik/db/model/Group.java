/*
 * Immutable group row built from the id, name and project columns. Identity rests on the id alone,
 * so groups with equal ids collapse as map keys and set members.
 */
package com.obvavik.db.model;

/**
 * A group, or a project when its project flag is set.
 */
public final class Group {

  private final long id;

  private final String name;

  private final boolean project;

  public Group(long id, String name, boolean project) {
    this.id = id;
    this.name = name;
    this.project = project;
  }

  public long getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public boolean isProject() {
    return this.project;
  }

  /**
   * The name and project flag are ignored, so two groups with the same id are equal.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof Group && ((Group) o).id == this.id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(this.id);
  }
}
