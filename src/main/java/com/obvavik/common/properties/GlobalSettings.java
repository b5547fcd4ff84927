package com.obvavik.common.properties;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.LoggerFactory;

/**
 * The settings in global.properties, in the folder named by the system property "obvavik.config".
 */
public final class GlobalSettings {

  private static final Properties SETTINGS = load("global.properties");

  private GlobalSettings() {
  }

  /**
   * @return the settings in the named file of the config folder, empty if it cannot be read.
   */
  static Properties load(String name) {
    Properties properties = new Properties();
    try (Reader r = Files.newBufferedReader(getConfigFolder().resolve(name))) {
      properties.load(r);
    } catch (IOException ex) {
      LoggerFactory.getLogger(GlobalSettings.class).warn("Unable to read settings {}", name, ex);
    }
    return properties;
  }

  /**
   * @return the config folder, named by the system property "obvavik.config".
   */
  public static Path getConfigFolder() {
    return Path.of(System.getProperty("obvavik.config", "config"));
  }

  /**
   * @return the path the site runs under, "" at the root.
   */
  public static String getSitePrefix() {
    return get("sitePrefix", "");
  }

  public static @Nullable String get(String name) {
    return SETTINGS.getProperty(name);
  }

  public static String get(String name, String def) {
    return SETTINGS.getProperty(name, def);
  }

  public static boolean get(String name, boolean def) {
    String value = get(name);
    return value == null ? def : Boolean.parseBoolean(value);
  }

  public static String getGlobalTemplate(String def) {
    return get("globalTemplate", def);
  }
}
