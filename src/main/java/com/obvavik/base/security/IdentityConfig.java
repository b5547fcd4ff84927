package com.obvavik.base.security;

import com.obvavik.common.properties.GlobalSettings;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.Nullable;

/**
 * How members sign in, from the global settings: the portal, and the email domains that sign in
 * with ID tokens (idTokenEmailDomains) or passwords (passwordEmailDomains, all when unset).
 */
public final class IdentityConfig {

  /**
   * The identity portal shown on the sign-in page (portalHref, portalTitle, portalDisplay).
   */
  public static final class Portal {

    /**
     * How the portal is shown.
     */
    public enum Display { BUTTON, LINK }

    private final String href;

    private final String title;

    private final Display display;

    Portal(String href, String title, Display display) {
      this.href = href;
      this.title = title;
      this.display = display;
    }

    public String getHref() {
      return this.href;
    }

    public String getTitle() {
      return this.title;
    }

    public Display getDisplay() {
      return this.display;
    }
  }

  private final @Nullable Portal portal;

  private final @Nullable List<String> idTokenDomains;

  private final @Nullable List<String> passwordDomains;

  IdentityConfig() {
    String href = GlobalSettings.get("portalHref");
    this.portal = href == null ? null : new Portal(href, GlobalSettings.get("portalTitle", href),
        Portal.Display.valueOf(GlobalSettings.get("portalDisplay", "BUTTON").toUpperCase()));
    this.idTokenDomains = domains("idTokenEmailDomains");
    this.passwordDomains = domains("passwordEmailDomains");
  }

  public @Nullable Portal getPortal() {
    return this.portal;
  }

  public boolean allowsIDTokenForEmail(String email) {
    return this.idTokenDomains != null && this.idTokenDomains.contains(domain(email));
  }

  public boolean allowsPasswordForEmail(String email) {
    return this.passwordDomains == null || this.passwordDomains.contains(domain(email));
  }

  private static @Nullable List<String> domains(String setting) {
    String value = GlobalSettings.get(setting);
    return value == null ? null : Arrays.asList(value.split("\\s*,\\s*"));
  }

  private static String domain(@Nullable String email) {
    return email == null ? "" : email.substring(email.indexOf('@') + 1);
  }
}
