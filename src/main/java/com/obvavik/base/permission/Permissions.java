/*
 * Holds the member ID, group names and flag strings that PermissionManager.check clears and
 * refills on each call. Each flag getter tests one string in that set, so an object reused across
 * checks keeps only the last check's results.
 */
package com.obvavik.base.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;

/**
 * What a member may do, as filled by {@link PermissionManager#check}.
 */
public final class Permissions {

  /**
   * The signed-in member, or null when anonymous.
   */
  @Nullable Long memberId;

  /**
   * The names of the member's groups.
   */
  final List<String> displayGroups = new ArrayList<>();

  /**
   * The flags granted in the checked group, e.g. "view-uri".
   */
  final Set<String> flags = new HashSet<>();

  public @Nullable Long getMemberId() {
    return this.memberId;
  }

  /**
   * The live list is returned, not a copy; GroupRule.userHasAccess reads it to decide group
   * access.
   */
  public List<String> getDisplayGroups() {
    return this.displayGroups;
  }

  /**
   * Each getter returns a non-null Boolean, since Set.contains yields a primitive boolean.
   */
  public Boolean getAddEditXLinks() {
    return this.flags.contains("add-edit-xlinks");
  }

  public Boolean getAddWorkflowXLinks() {
    return this.flags.contains("add-workflow-xlinks");
  }

  public Boolean getAddURLs() {
    return this.flags.contains("add-urls");
  }

  public Boolean getAddXLinks() {
    return this.flags.contains("add-xlinks");
  }

  /**
   * Only administrators receive this flag, from the full set; no role grants it.
   */
  public Boolean getAdminDatabase() {
    return this.flags.contains("admin-database");
  }

  public Boolean getAdminSystem() {
    return this.flags.contains("admin-system");
  }

  public Boolean getApproveAllXLinks() {
    return this.flags.contains("approve-all-xlinks");
  }

  public Boolean getArchiveAllXLinks() {
    return this.flags.contains("archive-all-xlinks");
  }

  /**
   * Only administrators get this flag, as with delete-group, admin-database and admin-system.
   */
  public Boolean getArchiveGroup() {
    return this.flags.contains("archive-group");
  }

  public Boolean getArchiveURI() {
    return this.flags.contains("archive-uri");
  }

  public Boolean getArchiveXLinks() {
    return this.flags.contains("archive-xlinks");
  }

  public Boolean getAssignAllXLinks() {
    return this.flags.contains("assign-all-xlinks");
  }

  public Boolean getConfigProject() {
    return this.flags.contains("config-project");
  }

  public Boolean getDeleteAllXLinks() {
    return this.flags.contains("delete-all-xlinks");
  }

  public Boolean getDeleteGroup() {
    return this.flags.contains("delete-group");
  }

  public Boolean getDeleteURI() {
    return this.flags.contains("delete-uri");
  }

  public Boolean getDeleteXLinks() {
    return this.flags.contains("delete-xlinks");
  }

  public Boolean getEditAllXLinks() {
    return this.flags.contains("edit-all-xlinks");
  }

  public Boolean getEditAllURLs() {
    return this.flags.contains("edit-all-urls");
  }

  /**
   * Granted by the manager role; contributors and viewers lack it.
   */
  public Boolean getEditGroup() {
    return this.flags.contains("edit-group");
  }

  /**
   * Granted by the contributor and manager roles, not by viewer.
   */
  public Boolean getEditURI() {
    return this.flags.contains("edit-uri");
  }

  public Boolean getEditXLinks() {
    return this.flags.contains("edit-xlinks");
  }

  public Boolean getSetGroups() {
    return this.flags.contains("set-groups");
  }

  /**
   * The viewer role grants only this flag, view-uri and view-members; contributor and manager
   * include all three.
   */
  public Boolean getViewGroup() {
    return this.flags.contains("view-group");
  }

  public Boolean getViewMembers() {
    return this.flags.contains("view-members");
  }

  public Boolean getViewURI() {
    return this.flags.contains("view-uri");
  }
}
