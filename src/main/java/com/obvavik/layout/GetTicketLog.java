/*
 * Serves the access log entries for one ticket as XML. getPermissionCheck picks who may read them:
 * editors of the group's URI when a group index is given, system administrators otherwise. process
 * reads the filter parameters, configures a TicketLog step by step and writes it to the response,
 * turning date parse failures into a bad request and log read failures into a server error.
 * getDateTime builds each time limit by pairing a time of day with the requested day.
 */
package com.obvavik.layout;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.logback.TicketLog;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.EditURICheck;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Returns the log for a specific ticket.
 *
 */
@Requires(parameters = "ticket")
public final class GetTicketLog implements Generator, SingleCheck {

  /**
   * When an index is given and admin is not "true", access needs EditURICheck on that group; if
   * the group lookup fails, access is denied outright rather than falling back to the admin check.
   */
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    String groupid = req.getParameter(StandardParameters.index);
    // We need to be careful here, if not index provided, defaults to site logs
    if (groupid != null && !"true".equals(req.getParameter(StandardParameters.admin))) {
      try {
        return new EditURICheck(DatabaseQuery.getGroupById(req.getDatabase(), Long.parseLong(groupid)));
      } catch (QueryFailedException ex) {
        req.getLogger(this).error("Failed to load group {}", groupid, ex);
        return new ForbiddenCheck();
      }
    }
    // Reached with no index, or with admin=true, so site-wide logs need system administration
    // rights.
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) {
    // A missing index gives -1, which is passed to TicketLog as a null group.
    long groupid = req.getParameter(StandardParameters.index, -1L);
    String ticket = req.getParameter(StandardParameters.ticket);
    String date = req.getParameter(StandardParameters.date);
    String from = req.getParameter(StandardParameters.from);
    String to = req.getParameter(StandardParameters.to);
    long page = req.getParameter(StandardParameters.page, -1L);
    long pagesize = req.getParameter(StandardParameters.pagesize, -1L);
    boolean singleDay = req.getParameter(StandardParameters.single_day, true);
    boolean includeInfo = req.getParameter(StandardParameters.include_info, true);
    // An absent include_types becomes "", whose split is a single empty string; the loop below
    // skips empty items, so "A,,B" adds only A and B.
    String[] includeTypes = req.getParameter(StandardParameters.include_types, "").split(",");
    try {

      TicketLog log = new TicketLog(AccessLogger.getInstance(), ticket, groupid < 0 ? null : groupid, null);
      log.setAccessLogs(true);
      if (!includeInfo) {
        log.addExcludeType("INFO");
      }
      for (String type : includeTypes) {
        if (!type.isEmpty()) {
          log.addIncludeType(type);
        }
      }
      log.setMultipleDays(!singleDay);
      // Pagination is applied when either value is positive, so the other may still be -1 when
      // cast.
      if (page > 0 || pagesize > 0) {
        log.setPagination((int) page, (int) pagesize);
      }
      // "today" leaves the log on its default date, the same as no date; getDateTime treats both
      // as the current day.
      if (date != null && !"today".equals(date)) {
        log.setDate(date);
      }
      // A limit is null when its parameter is absent; from=09:30 with date=today gives today at
      // 09:30.
      log.setLimits(getDateTime(from, date), getDateTime(to, date));

      XMLWriter xml = res.getXMLWriter();
      log.toXML(xml);
      xml.flush();

    } catch (ParseException | DateTimeParseException ex) {
      req.getLogger(this).error("Could not parse date", ex);
      res.setError(GeneratorStatus.BAD_REQUEST, "Unparseable date '"+date+"'");
    } catch (IOException ex) {
      req.getLogger(this).error("Unable to load log file", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }

  }

  /**
   * Calendar months are zero-based, hence the +1 before building the LocalDate; the time of day
   * comes from LocalTime.parse on the raw parameter.
   */
  private static LocalDateTime getDateTime(String param, String date) throws ParseException {
    if (param == null) return null;
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date == null || "today".equals(date) ? new Date() : ISO8601.parseAuto(date));
    return LocalDateTime.of(LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH)), LocalTime.parse(param));
  }
}
