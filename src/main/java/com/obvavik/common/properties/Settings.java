package com.obvavik.common.properties;

/**
 * System values derived from the global settings.
 */
public final class Settings {

  /**
   * Version of the search index format.
   */
  public static final int CURRENT_INDEX_VERSION = 1;

  private Settings() {
  }

  public static String getObvaVikVersion() {
    return "1.0";
  }

  /**
   * @return the port documents are served on, the website port by default.
   */
  public static String getDocumentPort() {
    return GlobalSettings.get("documentPort", GlobalSettings.get("webSitePort", "80"));
  }

  /**
   * @return the scheme documents are served with, the website scheme by default.
   */
  public static String getDocumentScheme() {
    return GlobalSettings.get("documentScheme", GlobalSettings.get("webSiteScheme", "http"));
  }
}
