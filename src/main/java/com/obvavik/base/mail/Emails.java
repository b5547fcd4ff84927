package com.obvavik.base.mail;

import com.obvavik.common.properties.GlobalSettings;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Email settings and addresses.
 */
public final class Emails {

  private Emails() {
  }

  /**
   * @return whether the emailDisabled setting is "true".
   */
  public static boolean areDisabled() {
    return GlobalSettings.get("emailDisabled", false);
  }

  public static boolean isAddress(@Nullable String address) {
    return address != null && address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
  }
}
