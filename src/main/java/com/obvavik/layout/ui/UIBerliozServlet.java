package com.obvavik.layout.ui;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.obvavik.berlioz.http.HttpMethod;
import org.obvavik.berlioz.servlet.BerliozServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet wrapping BerliozServlet to handle common methods and create the shared, common context object.
 */
public final class UIBerliozServlet extends HttpServlet {

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UIBerliozServlet.class);

  /**
   * Request-scoped attribute used to store the resolved context.
   */
  static final String CONTEXT_ATTRIBUTE = "com.obvavik.layout.ui.SharedRequestContext";

  /**
   * Request-scoped attribute used to store the servlet context.
   */
  static final String SERVLET_CONTEXT_ATTRIBUTE = "com.obvavik.layout.ui.ServletContext";

  /**
   * Path for the license admin page.
   */
  private static final String LICENSE_PATH = GlobalSettings.getSitePrefix() + "/ui/admin/license.html";

  /**
   * Path of the signin page.
   */
  private static final String SIGNIN_PATH = GlobalSettings.getSitePrefix() + "/ui/signin.html";

  /**
   * Setup page path.
   */
  private static final String SETUP_PATH  = GlobalSettings.getSitePrefix() + "/ui/setup.html";

  /**
   * Servlet instance delegated to.
   */
  private final BerliozServlet berlioz = new BerliozServlet();

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    this.berlioz.init(servletConfig);
  }

  @Override
  public void destroy() {
    this.berlioz.destroy();
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    try {
      // Methods missing from HttpMethod throw IllegalArgumentException and go straight to Berlioz,
      // with no shared context, database or permission check.
      HttpMethod method = HttpMethod.valueOf(req.getMethod());
      if (method == HttpMethod.OPTIONS) {
        doOptions(req, res);
      } else {
        handleUIService(req, res);
      }
    } catch (IllegalArgumentException ex) {
      this.berlioz.service(req, res);
    }
  }

  @Override
  public void doHead(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    handleUIService(req, res);
  }

  @Override
  public void doOptions(HttpServletRequest req, HttpServletResponse res) {
    this.berlioz.doOptions(req, res);
  }

  private void handleUIService(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    // Add servlet context as attribute so we have it in our services to
    // reload roles or templates
    req.setAttribute(SERVLET_CONTEXT_ATTRIBUTE, req.getServletContext());

    // Never prevent access to setup or error display
    if (isSetupOrDBError(req)) {
      this.berlioz.service(req, res);
      return;
    }

    // Developer license: restricted to localhost
    if ("dev".equals(GlobalSettings.get("productKey", ""))) {
      if (!req.getServletPath().startsWith("/ui/error.")) {
        // isLocalhost is true for hosts that are neither "localhost" nor under ".localhost", so
        // non-local requests are rejected here.
        if (isLocalhost(req.getServerName())) {
          res.sendError(HttpServletResponse.SC_PAYMENT_REQUIRED, "The developer license can only be used on localhost or *.localhost domains.");
          return;
        } else if (isLocalhost(GlobalSettings.get("webSiteAddress"))) {
          res.sendError(HttpServletResponse.SC_PAYMENT_REQUIRED, "The developer license must have webSiteAddress=localhost or [x.]localhost in global.properties.");
          return;
        }
      }
    }

    HttpSession session = req.getSession(false);
    // Prevent the session ID from being in the URL
    if (req.isRequestedSessionIdFromURL() && req.isRequestedSessionIdValid() && session != null) {
      Cookie sc = new Cookie("JSESSIONID", session.getId());
      sc.setHttpOnly(true);
      sc.setSecure(true);
      sc.setPath("/");
      sc.setMaxAge(-1);
      res.addCookie(sc);
    }

    // Start time for logging
    long start = System.currentTimeMillis();

    SharedRequestContext context = null;
    // Create database and services context
    Database db;
    try {
      db = Database.open();
    } catch (OpenDatabaseException ex) {
      // A missing database URL means the server is not configured yet, so the user is sent to
      // setup instead of getting a 502 error.
      if (Strings.isEmpty(DatabaseSettings.get("DBURL"))) {
        HttpRedirect.sendRedirect(req, res, SETUP_PATH);
        return;
      }
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, "Unable to open database connection: " + ex.getMessage());
      return;
    }
    Transaction tr = new Transaction(db);
    try {
      // begin() runs inside the try, so a failure to start is handled by the
      // StartTransactionException handler.
      tr.begin();

      // Resolve context
      context = new SharedRequestContext(db, tr);
      LayoutContextStatus status = context.load(req, res);

      // Handle status
      if (status.isOK() || status == LayoutContextStatus.PAYMENT_REQUIRED && LICENSE_PATH.equals(req.getRequestURI())
          || status == LayoutContextStatus.UNAUTHORIZED && SIGNIN_PATH.equals(req.getRequestURI())) {
        // Set context
        req.setAttribute(CONTEXT_ATTRIBUTE, context);
        // The anti-CSRF token is validated only on requests that reach a Berlioz service.
        SecurityUtils.validateAntiCSRFToken(req);
        // Handle request normally
        this.berlioz.service(req, res);
      } else if (status == LayoutContextStatus.REDIRECT) {
        // Set by SharedRequestContext when it returned REDIRECT.
        String path = (String) req.getAttribute(SharedRequestContext.REDIRECT_PATH_ATTRIBUTE);
        HttpRedirect.sendRedirect(req, res, path);
      } else if (status == LayoutContextStatus.UNAUTHORIZED) {
        // redirect based on the extension
        if (!req.getRequestURI().endsWith(".json") && !req.getRequestURI().endsWith(".xml")) {
          // The original URI and query are URL-encoded into the location parameter, so the user
          // can return after signing in.
          String location = GlobalSettings.getSitePrefix() + "/ui/signin.html?location=" + URLEncoder.encode(
              req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : ""),
              StandardCharsets.UTF_8);
          HttpRedirect.sendRedirect(req, res, location);
        } else {
          res.sendError(HttpServletResponse.SC_UNAUTHORIZED, status.getMessage());
        }
      } else {
        res.sendError(status.getHttpCode(), status.getMessage());
      }
      // Log the access
      log(req, res.getStatus(), context, start);
      // The commit is labelled with the service ID resolved by the context.
      tr.commit(context.getServiceId());
    } catch (StartTransactionException ex) {
      // Failed to start the transaction
      log(req, HttpServletResponse.SC_BAD_GATEWAY, context, start);
      LOGGER.error("Unexpected transaction error", ex);
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
    } catch (DatabaseException ex) {
      log(req, HttpServletResponse.SC_BAD_GATEWAY, context, start);
      tr.abort();
      LOGGER.error("Unexpected database error", ex);
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
    } catch (Exception ex) {
      log(req, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, context, start);
      // The transaction is rolled back before the error is rethrown to the container.
      tr.abort();
      throw new ServletException("An unexpected error occurred: " + ex.getMessage(), ex);
    } finally {
      // The database is closed on every path, including after a commit or abort.
      db.close();
    }
  }

  /**
   * Log the access for the request with the given status code.
   *
   * @param status The status code
   * @param start  The start timestamp
   */
  private static void log(HttpServletRequest req, int status, SharedRequestContext context, long start) {
    String username = SecurityUtils.getUsername(req);
    // The context is null when the failure happened before it was created.
    String serviceId = context != null ? context.getServiceId() : "unknown";
    // ignore if we don't have an authenticated signin or signout
    if ("signout".equals(serviceId) || "signin".equals(serviceId) && username == null)
      return;

    AccessEvent access = AccessEvent.newInstance(req, username);

    // the type of component for the request, with the service ID as component name
    access.setComponent("ui", serviceId);
    // check context
    if (context != null) {
      access.setGroup(context.getGroup());
      URI uri = context.getURI();
      if (uri != null) {
        access.setDocDetails(uri);
      }
    }

    // Record time to process request
    access.setTime(System.currentTimeMillis() - start);
    // set status and additional information
    access.setStatus(status);
    AccessLogger.track(access);
  }

  /**
   * @param host The host name
   *
   * @return True if the host is not localhost or *.localhost.
   */
  private static boolean isLocalhost(String host) {
    return !"localhost".equals(host) && !host.endsWith(".localhost");
  }


  /**
   * @param req The request
   *
   * @return True if the request is for the setup page or the database error page.
   */
  private static boolean isSetupOrDBError(HttpServletRequest req) {
    // Setup is always let through; the error page only for a 502 status, so other errors go
    // through normal handling.
    if (req.getServletPath().startsWith("/ui/setup."))
      return true;
    if (req.getServletPath().startsWith("/ui/error.")) {
      Integer status = (Integer)req.getAttribute("javax.servlet.error.status_code");
      return status != null && status == HttpServletResponse.SC_BAD_GATEWAY;
    }
    return false;
  }
}
