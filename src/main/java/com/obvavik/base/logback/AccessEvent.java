package com.obvavik.base.logback;

import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * One access to the UI, logged by {@link AccessLogger}.
 */
public final class AccessEvent {

  final LocalDateTime time = LocalDateTime.now();

  /**
   * The HTTP session ID, or "-".
   */
  private final String ticket;

  private final @Nullable String username;

  private @Nullable String component;

  private @Nullable Long group;

  private @Nullable Long uri;

  private long duration;

  private int status;

  private AccessEvent(String ticket, @Nullable String username) {
    this.ticket = ticket;
    this.username = username;
  }

  public static AccessEvent newInstance(HttpServletRequest req, @Nullable String username) {
    HttpSession session = req.getSession(false);
    return new AccessEvent(session == null ? "-" : session.getId(), username);
  }

  public void setComponent(String type, String name) {
    this.component = type + ':' + name;
  }

  public void setGroup(@Nullable Group group) {
    this.group = group == null ? null : group.getId();
  }

  public void setDocDetails(URI uri) {
    this.uri = uri.getId();
  }

  /**
   * @param duration The time taken in milliseconds.
   */
  public void setTime(long duration) {
    this.duration = duration;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * @return the fields separated by tabs, "-" when missing: date-time, type (INFO below 400, WARN
   *         for 4xx, ERROR for 5xx), ticket, group ID, username, component, status, time, URI ID.
   */
  String toLine() {
    String type = this.status < 400 ? "INFO" : this.status < 500 ? "WARN" : "ERROR";
    StringBuilder line = new StringBuilder(this.time.toString());
    for (Object field : new Object[] { type, this.ticket, this.group, this.username, this.component, this.status, this.duration, this.uri }) {
      line.append('\t').append(field == null ? "-" : field);
    }
    return line.toString();
  }
}
