/*
 * Keeps one process-wide logger whose folder comes from the logFolder setting, default "logs", and
 * appends events under a lock; TicketLog reads the same files through folder and file.
 */
package com.obvavik.base.logback;

import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;

import org.slf4j.LoggerFactory;

/**
 * Appends each access to the day's file "access-YYYY-MM-DD.log" in the logFolder setting.
 */
public final class AccessLogger {

  private static final AccessLogger INSTANCE = new AccessLogger(Path.of(GlobalSettings.get("logFolder", "logs")));

  final Path folder;

  private AccessLogger(Path folder) {
    this.folder = folder;
  }

  public static AccessLogger getInstance() {
    return INSTANCE;
  }

  /**
   * Appends the event as one line, logging any failure.
   */
  public static void track(AccessEvent event) {
    // The lock stops concurrent appends in this process from interleaving within a line.
    synchronized (INSTANCE) {
      try {
        Files.createDirectories(INSTANCE.folder);
        // The day comes from the event's creation time, not the time of writing, so an event
        // created just before midnight lands in that day's file.
        Files.writeString(INSTANCE.file(event.time.toLocalDate()), event.toLine() + '\n', StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException ex) {
        LoggerFactory.getLogger(AccessLogger.class).warn("Unable to log access", ex);
      }
    }
  }

  Path file(LocalDate day) {
    return this.folder.resolve("access-" + day + ".log");
  }
}
