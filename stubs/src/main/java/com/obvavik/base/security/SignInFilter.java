/*
 * Stand-in for the sign-in services, which are not rebuilt here: a POST to sign-in with a username
 * signs that member in, with no password; sign-out ends the session.
 */
package com.obvavik.base.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Mapped to the sign-in and sign-out pages; it passes each request on.
 */
public final class SignInFilter implements Filter {

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest) request;
    String username = req.getParameter("username");
    boolean signin = "POST".equals(req.getMethod()) && username != null && req.getRequestURI().endsWith("/signin.html");
    HttpSession session = req.getSession(false);
    if (session != null && (signin || req.getRequestURI().endsWith("/signout.html"))) session.invalidate();
    if (signin) req.getSession(true).setAttribute(SecurityUtils.USERNAME_ATTRIBUTE, username);
    chain.doFilter(request, response);
  }

  @Override
  public void init(FilterConfig config) {
  }

  @Override
  public void destroy() {
  }
}
