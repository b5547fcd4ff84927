package com.obvavik.common.util;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Parses ISO 8601 dates.
 */
public final class ISO8601 {

  private ISO8601() {
  }

  /**
   * Parses a date ("2026-12-18") or a date-time with or without seconds, fraction and offset
   * ("2026-12-18T09:30", "2026-12-18T09:30:00.5+01:00"); local values are in the server's zone.
   *
   * @throws ParseException for anything else.
   */
  public static Date parseAuto(String s) throws ParseException {
    try {
      TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parseBest(s.length() == 10 ? s + "T00:00" : s,
          ZonedDateTime::from, LocalDateTime::from);
      return Date.from(t instanceof ZonedDateTime ? ((ZonedDateTime) t).toInstant()
          : ((LocalDateTime) t).atZone(ZoneId.systemDefault()).toInstant());
    } catch (DateTimeParseException ex) {
      throw new ParseException("Not an ISO 8601 date: " + s, ex.getErrorIndex());
    }
  }
}
