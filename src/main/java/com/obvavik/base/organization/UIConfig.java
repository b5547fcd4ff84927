package com.obvavik.base.organization;

import com.obvavik.common.properties.GlobalSettings;

/**
 * The organisation's UI settings: uiTheme and uiHeaderXML.
 */
public final class UIConfig {

  UIConfig() {
  }

  public String getTheme() {
    return GlobalSettings.get("uiTheme", "default");
  }

  /**
   * @return the XML written at the top of the UI, "" by default.
   */
  public String getHeaderXML() {
    return GlobalSettings.get("uiHeaderXML", "");
  }
}
