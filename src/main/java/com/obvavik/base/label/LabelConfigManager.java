package com.obvavik.base.label;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Loads the labels of groups.
 */
public final class LabelConfigManager {

  private LabelConfigManager() {
  }

  /**
   * @return the labels listed one a line in "labels/[group].txt" in the config folder, none without
   *         the file.
   *
   * @throws IOException if the file cannot be read.
   */
  public static LabelConfig getLabelConfig(Group group) throws IOException {
    Path file = GlobalSettings.getConfigFolder().resolve("labels").resolve(group.getName() + ".txt");
    return new LabelConfig(Files.exists(file) ? Files.readAllLines(file) : List.of());
  }
}
