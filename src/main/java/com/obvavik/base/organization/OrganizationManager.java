package com.obvavik.base.organization;

import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.GlobalSettings;

/**
 * The organisation's settings. organizationDisabled is "true" or "false"; any other value is an
 * error.
 */
public final class OrganizationManager {

  private static final OrganizationManager INSTANCE = new OrganizationManager();

  private final UIConfig config = new UIConfig();

  private final String disabled = GlobalSettings.get("organizationDisabled", "false");

  public static OrganizationManager instance() {
    return INSTANCE;
  }

  public UIConfig getUIConfig() {
    return this.config;
  }

  public boolean isDisabled() {
    return "true".equals(this.disabled);
  }

  public boolean hasError() {
    return !isDisabled() && !"false".equals(this.disabled);
  }

  /**
   * @return whether the user may sign in: only administrators while the organisation is disabled.
   */
  public boolean canLogin(UserDetails details) {
    return !isDisabled() || MemberRule.isAdministrator(details.flags());
  }
}
