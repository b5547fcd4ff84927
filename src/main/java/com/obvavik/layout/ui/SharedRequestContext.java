package com.obvavik.layout.ui;

import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewOrEditGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.ServerMessage;

import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.MatchingService;
import org.obvavik.berlioz.content.ServiceLoader;
import org.obvavik.berlioz.furi.URIParameters;
import org.obvavik.berlioz.furi.URIResolveResult;
import org.slf4j.LoggerFactory;

/**
 * Holds common information about the request and user that can be shared across services.
 *
 * <p>This object is loaded by the servlet and available in all services.
 *
 * <p>This class also ensures access permissions for the user before processing any request.
 */
public final class SharedRequestContext {

  /**
   * Request attribute used to force redirect to the client.
   */
  static final String REDIRECT_PATH_ATTRIBUTE = "com.obvavik.layout.ui.REDIRECT_PATH";

  /**
   * Database used for all other information.
   */
  private final Database database;

  /**
   * Transaction used by the service.
   */
  private final Transaction transaction;

  /**
   * Group to be viewed, or null if not provided.
   */
  private @Nullable Group group = null;

  /**
   * Shared member viewed, or null if not provided.
   */
  private @Nullable Member member = null;

  /**
   * Signed in member, or null if not signed in or anonymous user.
   */
  private @Nullable Member self = null;

  /**
   * URI viewed, or null if not provided.
   */
  private @Nullable URI uri = null;

  /**
   * Resolved host.
   */
  private String resolvedHost = null;

  /**
   * The permissions allowed for the current user.
   */
  private Permissions permissions = null;

  /**
   * The group-specific permissions allowed for the current user, or null if the viewed URI
   * belongs to the default group.
   */
  private Permissions groupPermissions = null;

  /**
   * Servlet context, available to be sent to services.
   */
  private ServletContext servletContext = null;

  /**
   * Service ID.
   */
  private String serviceId = "unknown";

  /**
   * Is the signed-in member an administrator.
   */
  private boolean isAdministrator;

  /**
   * Is the requested host the site's main host.
   */
  private boolean isAdministrationEnabled;

  /**
   * Used with matches(), so the whole local path must match: "/g/acme/admin" or "/p/acme/admin"
   * qualifies, "/g/acme/admin/users" does not.
   */
  private static final Pattern GROUP_MANAGER = Pattern.compile("^/[pg]/[^/]+/admin");

  SharedRequestContext(Database database, Transaction transaction) {
    this.database = database;
    this.transaction = transaction;
  }

  /**
   * Initialise shared context from the request details.
   *
   * @param req  The servlet request.
   * @param res  The servlet response.
   *
   * @return     The status of the request, anything that is not {@link LayoutContextStatus#OK} or
   *             {@link LayoutContextStatus#REDIRECT} should lead to an error.
   *
   * @throws DatabaseException If thrown by the database object.
   */
  LayoutContextStatus load(HttpServletRequest req, HttpServletResponse res)
      throws DatabaseException {
    // Host aliases are resolved against the database before anything else, so getResolvedHost() is
    // set even when loading stops early.
    this.resolvedHost = HostRule.resolveAlias(this.database, req.getServerName());
    this.servletContext = req.getServletContext();
    // Administration is enabled only when the request host equals the configured webSiteAddress
    // exactly; an alias host does not match.
    this.isAdministrationEnabled = req.getServerName().equals(GlobalSettings.get("webSiteAddress", ""));

    // Load services if required
    try {
      ServiceLoader.getInstance().loadIfRequired();
    } catch (BerliozException ex) {
      return LayoutContextStatus.BERLIOZ_ERROR;
    }
    // Reloading runs before service matching, so this request is already matched against the
    // reloaded registry; only a system administrator may reload.
    if ("true".equals(req.getParameter("berlioz-reload"))
        && PermissionManager.check(req, this.database, new Permissions(), new AdminSystemCheck())) {
      try {
        ServiceLoader loader = ServiceLoader.getInstance();
        loader.clear();
        loader.load();
      } catch (BerliozException ex) {
        return LayoutContextStatus.BERLIOZ_ERROR;
      }
    }

    // The path within the servlet context used to resolve the working service.
    String path = req.getRequestURI().substring(req.getContextPath().length()).replaceAll("(\\.html|\\.xml|\\.json)$","");
    // Find matching service
    MatchingService service = ServiceLoader.getInstance()
        .getDefaultRegistry().get(path, req.getMethod());
    // The path has the context path and one trailing .html, .xml or .json removed, e.g.
    // "/ps/ui/g/acme/d/12.html" with context "/ps" gives "/ui/g/acme/d/12". Null means no service
    // matches this path and HTTP method.
    if (service == null)
      return LayoutContextStatus.NOT_FOUND;

    // get the info about the service and its status
    this.serviceId = service.service().id();
    URIResolveResult result = service.result();
    // Variables absent from the matched pattern become empty strings, so the isEmpty() checks
    // below mean "not part of this URL".
    String groupIdentifier = Objects.toString(result.get("group"), "");
    String projectIdentifier = Objects.toString(result.get("project"), "");
    String memberIdentifier = Objects.toString(result.get("member"), "");
    String uriIdentifier = Objects.toString(result.get("uri"), "");

    // check the group
    if (!groupIdentifier.isEmpty()) {
      Group g = GroupRule.getGroup(this.database, groupIdentifier);
      // Admin and public groups are reported as not found rather than forbidden, so they cannot be
      // reached through a group URL.
      if (g == null || GroupRule.isAdminGroup(g.getName()) || GroupRule.isPublicGroup(g.getName()))
        return LayoutContextStatus.NOT_FOUND;
      else if (GroupRule.isProject(g)) {
        // A project requested with "/g/" is sent to the same path with the first "/g/" changed to
        // "/p/"; the opposite case is handled below.
        redirectToPath(req, path.replaceFirst("/g/", "/p/"));
        return LayoutContextStatus.REDIRECT;
      }
      // The group is only set once it passed all checks; a group variable takes precedence over a
      // project variable.
      group = g;
    } else if (!projectIdentifier.isEmpty()) {
      Group p = GroupRule.getGroup(this.database, projectIdentifier);
      if (p == null || GroupRule.RESERVED_PROJECT_NAMES.contains(p.getName()))
        return LayoutContextStatus.NOT_FOUND;
      else if (!GroupRule.isProject(p)) {
        redirectToPath(req, path.replaceFirst("/p/", "/g/"));
        return LayoutContextStatus.REDIRECT;
      }
      group = p;
    }

    // Check member
    if (!memberIdentifier.isEmpty()) {
      Member m = MemberRule.getMember(this.database, memberIdentifier);
      if (m == null)
        return LayoutContextStatus.NOT_FOUND;
      this.member = m;
    }

    // Check URI
    if (!uriIdentifier.isEmpty()) {
      try {
        // A URI identifier that is not a number is reported as not found by the catch below.
        URI u = DatabaseQuery.getURIById(this.database, Long.parseLong(uriIdentifier));
        if (u == null)
          return LayoutContextStatus.NOT_FOUND;
        this.uri = u;
      } catch (NumberFormatException ex) {
        return LayoutContextStatus.NOT_FOUND;
      }
    }

    // Resolve permissions
    Permissions permissions = new Permissions();
    // The permissions object is filled even when access is denied, so the member ID it holds is
    // available for the checks below.
    LayoutContextStatus status = checkPermissions(permissions, path, group, uri, database, req, res);
    // Check if payment required
    if (status == LayoutContextStatus.FORBIDDEN && permissions.getMemberId() != null && !PermissionManager.checkAllowed()) {
      status = LayoutContextStatus.PAYMENT_REQUIRED;
    }
    // Check redirections if a URI is found
    if (this.uri != null) {
      // Don't redirect account downloads
      if (!"account-download".equals(this.serviceId)) {
        // If there is no group, try to find one where the user has access
        if (group == null) {
          // Without a group, the status is always replaced: either a redirect to a group where the
          // URI is visible, or forbidden.
          Group redirectGroup = findAccessibleGroupForURI(permissions, database, this.uri, req);
          if (redirectGroup != null) {
            // Only non-external folders use "f"; documents and external URIs use "d".
            String d = this.uri.isFolder() && this.uri.getExternal() == Boolean.FALSE ? "f" : "d";
            redirectToPath(req, "/ui/g/" + redirectGroup.getName() + "/" + d + "/" + this.uri.getId());
            status = LayoutContextStatus.REDIRECT;
          } else {
            status = LayoutContextStatus.FORBIDDEN;
          }
        }
        // If the user doesn't have access through this group, the URI may be viewable in another group
        else if (status == LayoutContextStatus.FORBIDDEN) {
          boolean hasAccess = PermissionManager.check(req, database, permissions, new ViewURICheck(this.uri));
          if (hasAccess) {
            // redirect to a group where the user can view the URI
            Group allowedGroup = URIRule.getGroupForURI(database, this.uri.getId(), permissions);
            // Only redirect when the allowed group differs, otherwise the user would loop on the
            // same forbidden URL.
            if (allowedGroup != null && !allowedGroup.equals(group)) {
              URIParameters parameters = new URIParameters();
              // Rebuilds the URL from the same service pattern, keeping every variable except the
              // group.
              for (String name : result.names()) {
                if ("group".equals(name)) {
                  parameters.set("group", allowedGroup.getName());
                } else {
                  parameters.set(name, result.get(name).toString());
                }
              }
              redirectToPath(req, service.pattern().expand(parameters));
              status = LayoutContextStatus.REDIRECT;
            }
          }
        }
      }

      // This uses the request path, so for .html requests it overwrites any redirect target set
      // above.
      if (req.getRequestURI().endsWith(".html")) {
        if (this.uri.isFolder() && path.contains("/d/")) {
          // If URI folder does not match path
          redirectToPath(req, path.replace("/d/", "/f/"));
          status = LayoutContextStatus.REDIRECT;
        } else if (!this.uri.isFolder() && path.contains("/f/")) {
          redirectToPath(req, path.replace("/f/", "/d/"));
          status = LayoutContextStatus.REDIRECT;
        }
      }

      // Resolve permissions for the group if it isn't the URI's default group
      if (group != null && !URIRule.isDefaultGroup(this.uri, group)) {
        this.groupPermissions = new Permissions();
        checkPermissions(this.groupPermissions, path, group, null, database, req, res);
      }
    }

    // Store permissions even if non OK for access log, etc.
    this.permissions = permissions;

    // Self info if signed in and permitted
    if (permissions.getMemberId() != null) {
      // The signed-in member is loaded whatever the status, as long as a member ID was resolved.
      this.self = DatabaseQuery.getMemberById(this.database, permissions.getMemberId());

      // check site-wide restrictions, logout if not permitted
      // this might happen if the organization changed the restrictions after a session started
      // but before the user disconnected
      UserDetails details = new UserDetailsManager().get(database, permissions.getMemberId(), false);
      this.isAdministrator = MemberRule.isAdministrator(details.flags());
      // Sign-in restrictions can change during a session, so they are re-checked on every request
      // and the session ended if it no longer qualifies.
      if (!OrganizationManager.instance().canLogin(details)) {
        SecurityUtils.logout(database, req, res);
        LoggerFactory.getLogger(SharedRequestContext.class).warn(
            "User restricted by organization '{}' was automatically signed out while trying to access the user interface", this.self.getUsername());
        return LayoutContextStatus.FORBIDDEN_BY_ORGANIZATION;
      }
    }

    // Only a system administrator's request updates the server message; for anyone else the
    // parameter is ignored.
    String serverMessage = req.getParameter("ps-servermessage");
    // Update the server message if requested by a system administrator
    if (serverMessage != null && PermissionManager.check(req, database, permissions, new AdminSystemCheck())) {
      ServerMessage.update(serverMessage);
    }

    // Returns the status from the permission and redirect checks; earlier returns cover missing
    // services, entities and organization restrictions.
    return status;
  }

  /**
   * @return the {@code Database} for this request.
   */
  public Database getDatabase() {
    return this.database;
  }

  /**
   * @return The {@code Transaction} for this request.
   */
  public Transaction getTransaction() {
    return this.transaction;
  }

  /**
   * @return the permissions allowed by the logged in user.
   */
  public Permissions getPermissions() {
    return this.permissions;
  }

  /**
   * @return the permissions allowed by the logged in user for the group
   * specified in the parameters, or null if the viewed URI is part of the default group.
   */
  public @Nullable Permissions getGroupPermissions() {
    return this.groupPermissions;
  }

  /**
   * @return The local server host that was resolved in the request.
   */
  public String getResolvedHost() {
    return this.resolvedHost;
  }

  /**
   * @return the group being viewed, or {@code null} if not provided or found.
   */
  public @Nullable Group getGroup() {
    return this.group;
  }

  /**
   * @return the member being viewed, or {@code null} if not provided or found.
   */
  public @Nullable Member getMember() {
    return this.member;
  }

  /**
   * @return the URI being viewed, or {@code null} if not provided or found.
   */
  public @Nullable URI getURI() {
    return this.uri;
  }

  /**
   * @return the servlet context.
   */
  public ServletContext getServletContext() {
    return this.servletContext;
  }

  /**
   * @return the member representing the user signed in (self).
   */
  public @Nullable Member getSelfMember() {
    return this.self;
  }

  /**
   * @return {@code true} if the signed in user is a ObvaVik system administrator; {@code false} otherwise.
   */
  public boolean isSelfAdmin() {
    return this.isAdministrator;
  }

  /**
   * @return {@code true} if the UI administration can be enabled; {@code false} otherwise.
   */
  public boolean isAdministrationEnabled() {
    return this.isAdministrationEnabled;
  }

  /**
   * @return the ID of the service matching the path.
   */
  public String getServiceId() {
    return this.serviceId;
  }

  /**
   * Check the permissions for the request and group/URI.
   *
   * @param permissions The permission object to set the permissions onto.
   * @param path        The request path.
   * @param group       The group being viewed.
   * @param uri         The URI being viewed.
   * @param db          The database.
   * @param req         The request.
   * @param res         The response.
   *
   * @return the request status for the request (either OK, FORBIDDEN, UNAUTHORIZED or PAYMENT_REQUIRED).
   */
  private LayoutContextStatus checkPermissions(Permissions permissions, String path, Group group, URI uri,
      Database db, HttpServletRequest req, HttpServletResponse res) {
    boolean expired = SecurityUtils.isLicenseExpired();
    // Strips a leading "/ui", "/ui/api" or "/ui/panel", e.g. "/ui/api/g/acme/admin" gives
    // "/g/acme/admin".
    String localPath = path.replaceFirst("/ui(/api|/panel)?", "");
    if (localPath.startsWith("/account") || localPath.equals("/home")) {
      // Account pages and home require only an authenticated internal user, independent of any
      // group or URI.
      return checkAuthenticatedPermissions(permissions, db, req, res);
    } else if (localPath.startsWith("/admin")) {
      LayoutContextStatus status = checkAdminPermissions(permissions, db, req, res);
      // don't allow if license expired
      if (status == LayoutContextStatus.OK && expired) {
        // An expired license keeps system administration reachable only as payment required.
        return LayoutContextStatus.PAYMENT_REQUIRED;
      }
      return status;
    } else if (GROUP_MANAGER.matcher(localPath).matches() && this.group != null) {
      LayoutContextStatus status = checkManagerPermissions(permissions, group, db, req, res);
      // On an expired license, group management is forbidden rather than payment required.
      return status == LayoutContextStatus.OK && expired? LayoutContextStatus.FORBIDDEN : status;
    } else {
      // dynamically check the group/URI
      return checkPermissions(permissions, group, uri, db, req, res);
    }
  }

  /**
   * Check the permissions for the request (authenticated user).
   *
   * @param permissions The permission object to set the permissions onto.
   * @param db          The database.
   * @param req         The request.
   * @param res         The response.
   *
   * @return the request status for the request (either OK, FORBIDDEN or UNAUTHORIZED).
   */
  private LayoutContextStatus checkAuthenticatedPermissions(Permissions permissions,
      Database db, HttpServletRequest req, HttpServletResponse res) {
    // Signed-in users who fail the check get FORBIDDEN; anonymous users get UNAUTHORIZED so the
    // servlet can send them to sign in.
    if (!PermissionManager.check(req, res, db, permissions, new AuthenticatedInternalCheck(), false)) {
      // Check redirect to sign in
      boolean isAuthenticated = permissions.getMemberId() != null;
      return isAuthenticated ? LayoutContextStatus.FORBIDDEN : LayoutContextStatus.UNAUTHORIZED;
    }
    return LayoutContextStatus.OK;
  }

  /**
   * Check the permissions for the request and group/URI.
   *
   * @param permissions The permission object to set the permissions onto.
   * @param group       The group being viewed.
   * @param uri         The URI being viewed.
   * @param db          The database.
   * @param req         The request.
   * @param res         The response.
   *
   * @return the request status for the request (either OK, FORBIDDEN or UNAUTHORIZED).
   */
  private LayoutContextStatus checkPermissions(Permissions permissions, Group group, URI uri,
      Database db, HttpServletRequest req, HttpServletResponse res) {
    // dynamically check the group/URI
    boolean hasAccess;
    // The URI check takes priority over the group check when both are given.
    if (uri != null) {
      // Set the permissions information on the object
      hasAccess = PermissionManager.check(req, res, db, permissions, new ViewURICheck(group, uri), false);
    } else if (group != null) {
      // Set the permissions information on the object
      hasAccess = PermissionManager.check(req, res, db, permissions, new ViewOrEditGroupCheck(group), false);
    } else {
      // Set the permissions information on the object
      PermissionManager.check(req, res, db, permissions, new NoCheck(), false);
      // The NoCheck call is still made so the permissions object is filled; access is always
      // granted.
      hasAccess = true;
    }

    // Set permissions for service
    if (!hasAccess) {
      if (permissions.getMemberId() != null)
        return LayoutContextStatus.FORBIDDEN;
      else
        return LayoutContextStatus.UNAUTHORIZED;
    }
    return LayoutContextStatus.OK;
  }

  /**
   * Check the permissions for the request (admin only).
   *
   * @param permissions The permission object to set the permissions onto.
   * @param db          The database.
   * @param req         The request.
   * @param res         The response.
   *
   * @return the request status for the request (either OK, FORBIDDEN or UNAUTHORIZED).
   */
  private LayoutContextStatus checkAdminPermissions(Permissions permissions, Database db,
      HttpServletRequest req, HttpServletResponse res) {
    // Signed-in users who fail the check get FORBIDDEN; anonymous users get UNAUTHORIZED so the
    // servlet can send them to sign in.
    if (!PermissionManager.check(req, res, db, permissions, new AdminSystemCheck(true), false)) {
      // Check redirect to sign in
      boolean isAuthenticated = permissions.getMemberId() != null;
      return isAuthenticated ? LayoutContextStatus.FORBIDDEN : LayoutContextStatus.UNAUTHORIZED;
    }
    return LayoutContextStatus.OK;
  }

  /**
   * Check the permissions for the request and group/URI.
   *
   * @param permissions The permission object to set the permissions onto.
   * @param group       The group being viewed.
   * @param db          The database.
   * @param req         The request.
   * @param res         The response.
   *
   * @return the request status for the request (either OK, FORBIDDEN or UNAUTHORIZED).
   */
  private LayoutContextStatus checkManagerPermissions(Permissions permissions, Group group, Database db,
      HttpServletRequest req, HttpServletResponse res) {
    // Managing a group requires edit access to that group, not just view access.
    if (!PermissionManager.check(req, res, db, permissions, new EditGroupCheck(group), false)) {
      // Check redirect to sign in
      boolean isAuthenticated = permissions.getMemberId() != null;
      return isAuthenticated ? LayoutContextStatus.FORBIDDEN : LayoutContextStatus.UNAUTHORIZED;
    }
    return LayoutContextStatus.OK;
  }

  /**
   * Stores the redirect path in the request, keeping the extension and query string of the request.
   *
   * @param path    The target path for the user.
   */
  private void redirectToPath(HttpServletRequest req, String path) {
    String extension = getExtension(req.getRequestURI());
    // Keeps the request extension and query, e.g. request "/ps/ui/g/a/d/12.html?x=1" with path
    // "/ui/g/b/d/12" gives "/ps/ui/g/b/d/12.html?x=1".
    String allowedPath = req.getContextPath() + path + extension;
    if (req.getQueryString() != null) {
      allowedPath += "?" + req.getQueryString();
    }
    // Overwrites any earlier redirect target, so the last call wins.
    req.setAttribute(REDIRECT_PATH_ATTRIBUTE, allowedPath);
  }

  /**
   * Return a group for the URI where the user has access, or null if the
   * user does not have access to any of the groups.
   *
   * @param permissions The Permissions object
   * @param db    The database connection.
   * @param uri   The URI to find a group for.
   * @param req   The HTTP request used to check permissions.
   *
   * @return The group to redirect to, or null if no group found.
   *
   * @throws DatabaseException If thrown by the database object.
   */
  private static Group findAccessibleGroupForURI(Permissions permissions, Database db, URI uri, HttpServletRequest req) throws DatabaseException {
    // For external doc, we need to check the list of groups
    if (uri.getExternal() == Boolean.TRUE)
      return findAccessibleGroupForExternalURI(permissions, db, uri);
    // Check access for member
    boolean hasAccess = PermissionManager.check(req, db, permissions, new ViewURICheck(uri));
    // Find group for URI if allowed to access
    if (hasAccess)
      return URIRule.getGroupForURI(db, uri.getId(), permissions);
    // No access to the URI at all, so there is no group to redirect to.
    return null;
  }

  /**
   * Return a group for the external document where the user has access.
   * We use the following pattern:
   * <p>
   * 1. Use the first group where the doc is referenced and the user has access.
   * <p>
   * 2. If the previous fails, use the first group (not project) among the
   * user's display groups.
   *
   * @param permissions The Permissions object
   * @param db          The database
   * @param uri         The document
   *
   * @return The group or null if not accessible
   *
   * @throws DatabaseException If thrown by the database object.
   */
  private static Group findAccessibleGroupForExternalURI(Permissions permissions,
      Database db, URI uri) throws DatabaseException {
    // 1. First check the list of groups
    Set<Group> groups = DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri.getId());
    // The first accessible group in the set's iteration order is used.
    for (Group g : groups) {
      if (GroupRule.userHasAccess(g, permissions)) return g;
    }
    // 2. Access some group
    for (String name : permissions.getDisplayGroups()) {
      // Only group names containing a hyphen
      if (name.indexOf('-') >= 0) {
        // Projects are skipped, so the redirect always goes to a plain group.
        Group g = DatabaseQuery.getGroupByName(db, name);
        if (g != null && !GroupRule.isProject(g)) return g;
      }
    }
    // No suitable group
    return null;
  }

  /**
   * @param uri The URI
   * @return The extension including the dot, or an empty string if there is none.
   */
  private static String getExtension(String uri) {
    // The last dot in the whole URI is used, e.g. "/ui/g/a/d/12.html" gives ".html" and "/ui/home"
    // gives "".
    int i = uri.lastIndexOf('.');
    return i >= 0 ? uri.substring(i) : "";
  }

}
