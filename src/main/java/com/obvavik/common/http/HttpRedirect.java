package com.obvavik.common.http;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends redirects.
 */
public final class HttpRedirect {

  private HttpRedirect() {
  }

  /**
   * Sends a temporary redirect to the path.
   */
  public static void sendRedirect(HttpServletRequest req, HttpServletResponse res, String path) throws IOException {
    res.sendRedirect(path);
  }
}
