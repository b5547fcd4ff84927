package com.obvavik.base.security;

import com.obvavik.db.Database;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The signed-in user, the licence and the anti-CSRF token.
 */
public final class SecurityUtils {

  /**
   * Session attribute holding the signed-in username, set by the sign-in service.
   */
  public static final String USERNAME_ATTRIBUTE = "com.obvavik.base.security.username";

  private static final String CSRF_ATTRIBUTE = "com.obvavik.base.security.csrf-token";

  private static final IdentityConfig IDENTITY = new IdentityConfig();

  private SecurityUtils() {
  }

  /**
   * @return the username stored in the session, or null when anonymous.
   */
  public static @Nullable String getUsername(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    return session == null ? null : (String) session.getAttribute(USERNAME_ATTRIBUTE);
  }

  /**
   * Stands in for the licence server, which cannot be reached: it always refuses.
   *
   * @return true: the licence is expired.
   */
  public static boolean isLicenseExpired() {
    return true;
  }

  /**
   * Ends the session.
   */
  public static void logout(Database db, HttpServletRequest req, HttpServletResponse res) {
    HttpSession session = req.getSession(false);
    if (session != null) session.invalidate();
  }

  public static IdentityConfig getIdentityConfig() {
    return IDENTITY;
  }

  /**
   * @return the session's token, created when it has none, or "" with no session.
   */
  public static String getAntiCSRFToken(@Nullable HttpSession session) {
    if (session == null) return "";
    String token = (String) session.getAttribute(CSRF_ATTRIBUTE);
    if (token == null) {
      token = UUID.randomUUID().toString();
      session.setAttribute(CSRF_ATTRIBUTE, token);
    }
    return token;
  }

  /**
   * @throws SecurityException if a POST, PUT or DELETE has a session token and its csrf-token
   *         parameter differs.
   */
  public static void validateAntiCSRFToken(HttpServletRequest req) {
    HttpSession session = req.getSession(false);
    Object token = session == null ? null : session.getAttribute(CSRF_ATTRIBUTE);
    if (token != null && req.getMethod().matches("POST|PUT|DELETE") && !token.equals(req.getParameter("csrf-token")))
      throw new SecurityException("Invalid anti-CSRF token");
  }
}
