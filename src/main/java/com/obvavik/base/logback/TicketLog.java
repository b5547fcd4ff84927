package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The access log lines of one ticket, filtered and paginated.
 */
public final class TicketLog {

  private static final int DEFAULT_PAGE_SIZE = 100;

  /**
   * The attribute names of the fields of a log line.
   */
  private static final String[] FIELDS = { "datetime", "type", "ticket", "group", "member", "component", "status", "time", "uri" };

  private final AccessLogger logger;

  private final String ticket;

  private final @Nullable Long group;

  private final @Nullable String member;

  private boolean accessLogs, multipleDays;

  private final Set<String> includeTypes = new HashSet<>(), excludeTypes = new HashSet<>();

  private int page = 1, pagesize = DEFAULT_PAGE_SIZE;

  private LocalDate date = LocalDate.now();

  private @Nullable LocalDateTime from, to;

  /**
   * @param group  Only the lines of this group ID, or null for all.
   * @param member Only the lines of this username, or null for all.
   */
  public TicketLog(AccessLogger logger, String ticket, @Nullable Long group, @Nullable String member) {
    this.logger = logger;
    this.ticket = ticket;
    this.group = group;
    this.member = member;
  }

  /**
   * @param accessLogs Whether to read the access logs.
   */
  public void setAccessLogs(boolean accessLogs) {
    this.accessLogs = accessLogs;
  }

  public void addExcludeType(String type) {
    this.excludeTypes.add(type);
  }

  /**
   * Once a type is included, only included types are kept.
   */
  public void addIncludeType(String type) {
    this.includeTypes.add(type);
  }

  /**
   * @param multipleDays Whether to read from the date to today rather than the date alone.
   */
  public void setMultipleDays(boolean multipleDays) {
    this.multipleDays = multipleDays;
  }

  /**
   * @param page     The page from 1, 1 when not positive.
   * @param pagesize The lines on a page, 100 when not positive.
   */
  public void setPagination(int page, int pagesize) {
    this.page = Math.max(page, 1);
    this.pagesize = pagesize > 0 ? pagesize : DEFAULT_PAGE_SIZE;
  }

  /**
   * @throws ParseException if the date is not ISO 8601.
   */
  public void setDate(String date) throws ParseException {
    this.date = LocalDate.ofInstant(ISO8601.parseAuto(date).toInstant(), ZoneId.systemDefault());
  }

  /**
   * @param from The earliest time kept, or null.
   * @param to   The latest time kept, or null.
   */
  public void setLimits(@Nullable LocalDateTime from, @Nullable LocalDateTime to) {
    this.from = from;
    this.to = to;
  }

  /**
   * @throws IOException if the log folder or a log file cannot be read.
   */
  public void toXML(XMLWriter xml) throws IOException {
    List<String[]> lines = new ArrayList<>();
    if (this.accessLogs) {
      if (!Files.isDirectory(this.logger.folder) || !Files.isReadable(this.logger.folder))
        throw new IOException("Unable to read the log folder " + this.logger.folder);
      LocalDate last = this.multipleDays ? LocalDate.now() : this.date;
      for (LocalDate day = this.date; !day.isAfter(last); day = day.plusDays(1)) {
        Path file = this.logger.file(day);
        if (!Files.exists(file)) continue;
        for (String line : Files.readAllLines(file)) {
          String[] f = line.split("\t");
          if (f.length == FIELDS.length && keep(f)) lines.add(f);
        }
      }
    }
    xml.openElement("ticket-log", true);
    xml.attribute("ticket", this.ticket);
    xml.attribute("date", this.date.toString());
    xml.attribute("total", String.valueOf(lines.size()));
    xml.attribute("page", String.valueOf(this.page));
    xml.attribute("pagesize", String.valueOf(this.pagesize));
    int start = (int) Math.min((long) (this.page - 1) * this.pagesize, lines.size());
    for (String[] f : lines.subList(start, Math.min(start + this.pagesize, lines.size()))) {
      xml.openElement("entry");
      for (int i = 0; i < FIELDS.length; i++) {
        if (!"-".equals(f[i])) xml.attribute(FIELDS[i], f[i]);
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  private boolean keep(String[] f) {
    LocalDateTime time = LocalDateTime.parse(f[0]);
    return f[2].equals(this.ticket) && (this.group == null || f[3].equals(this.group.toString()))
        && (this.member == null || f[4].equals(this.member))
        && (this.includeTypes.isEmpty() || this.includeTypes.contains(f[1])) && !this.excludeTypes.contains(f[1])
        && (this.from == null || !time.isBefore(this.from)) && (this.to == null || !time.isAfter(this.to));
  }
}
