/*
 * Gives generators the request's parameters, converted with defaults, and the database the servlet
 * opened for this request.
 */
package com.obvavik.base.generator;

import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The request, as a generator sees it.
 */
public final class GeneratorRequest {

  private final HttpServletRequest req;

  private final Database database;

  GeneratorRequest(HttpServletRequest req, Database database) {
    this.req = req;
    this.database = database;
  }

  public @Nullable String getParameter(StandardParameters name) {
    // The parameter read is the one named by name.name().
    return this.req.getParameter(name.name());
  }

  public long getParameter(StandardParameters name, long def) {
    String value = getParameter(name);
    // Null or empty gives the default; any other text that is not a long makes Long.parseLong
    // throw NumberFormatException.
    return Strings.isEmpty(value) ? def : Long.parseLong(value);
  }

  public boolean getParameter(StandardParameters name, boolean def) {
    String value = getParameter(name);
    return Strings.isEmpty(value) ? def : Boolean.parseBoolean(value);
  }

  public String getParameter(StandardParameters name, String def) {
    // Only an absent parameter gives the default; an empty one is returned as "", unlike the long
    // and boolean forms.
    return Objects.requireNonNullElse(getParameter(name), def);
  }

  public Database getDatabase() {
    return this.database;
  }

  public Logger getLogger(Object generator) {
    return LoggerFactory.getLogger(generator.getClass());
  }
}
