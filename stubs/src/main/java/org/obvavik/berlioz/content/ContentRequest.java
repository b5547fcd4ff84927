/*
 * Stand-in for the maker's web framework, which no registry serves: the request handed to content generators.
 */
package org.obvavik.berlioz.content;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The servlet request, as content generators see it.
 */
public final class ContentRequest {

  private final HttpServletRequest req;

  public ContentRequest(HttpServletRequest req) {
    this.req = req;
  }

  public @Nullable Object getAttribute(String name) {
    return this.req.getAttribute(name);
  }

  public @Nullable String getParameter(String name) {
    return this.req.getParameter(name);
  }

  /**
   * @return the existing session, or null.
   */
  public @Nullable HttpSession getSession() {
    return this.req.getSession(false);
  }
}
