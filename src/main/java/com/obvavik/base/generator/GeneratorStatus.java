package com.obvavik.base.generator;

import javax.servlet.http.HttpServletResponse;

/**
 * The errors a generator may answer with.
 */
public enum GeneratorStatus {

  BAD_REQUEST(HttpServletResponse.SC_BAD_REQUEST),
  SERVER_ERROR(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

  final int code;

  GeneratorStatus(int code) {
    this.code = code;
  }
}
