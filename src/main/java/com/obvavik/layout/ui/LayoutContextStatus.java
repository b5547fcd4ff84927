/*
 * Lists the outcomes of loading the shared request context, each pairing a servlet HTTP status
 * code with a message for the user. isOK is true for OK alone, so REDIRECT and every error count
 * as not OK.
 */
package com.obvavik.layout.ui;

import javax.servlet.http.HttpServletResponse;

/**
 * The outcome of loading the shared request context, with its HTTP code and message.
 */
enum LayoutContextStatus {

  OK(HttpServletResponse.SC_OK, "OK"),
  REDIRECT(HttpServletResponse.SC_FOUND, "Redirect"),
  PAYMENT_REQUIRED(HttpServletResponse.SC_PAYMENT_REQUIRED, "The license does not allow this access"),
  UNAUTHORIZED(HttpServletResponse.SC_UNAUTHORIZED, "You must sign in"),
  FORBIDDEN(HttpServletResponse.SC_FORBIDDEN, "You are not allowed to access this page"),
  NOT_FOUND(HttpServletResponse.SC_NOT_FOUND, "Not found"),
  BERLIOZ_ERROR(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to load the services"),
  /**
   * Shares 403 with FORBIDDEN; only the message tells the two apart, so code that needs the reason
   * must compare constants, not codes.
   */
  FORBIDDEN_BY_ORGANIZATION(HttpServletResponse.SC_FORBIDDEN, "Your organization does not allow you to sign in");

  private final int code;

  private final String message;

  LayoutContextStatus(int code, String message) {
    this.code = code;
    this.message = message;
  }

  boolean isOK() {
    return this == OK;
  }

  int getHttpCode() {
    return this.code;
  }

  String getMessage() {
    return this.message;
  }
}
