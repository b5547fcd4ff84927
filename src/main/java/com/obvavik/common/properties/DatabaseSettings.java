package com.obvavik.common.properties;

import java.util.Properties;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The settings in database.properties, in the same folder as the global settings.
 */
public final class DatabaseSettings {

  private static final Properties SETTINGS = GlobalSettings.load("database.properties");

  private DatabaseSettings() {
  }

  public static @Nullable String get(String name) {
    return SETTINGS.getProperty(name);
  }
}
