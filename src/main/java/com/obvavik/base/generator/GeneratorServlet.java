/*
 * Creates one generator by reflection at start-up. For each request it opens a database, checks
 * the required parameters, runs the permission check for SingleCheck generators, and then lets the
 * generator write XML or choose an error. Once the database has opened, it is closed on every
 * path.
 */
package com.obvavik.base.generator;

import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs the Generator named by the init parameter "generator" for each request.
 */
public final class GeneratorServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Built once in init and shared by every request this servlet serves; it is transient, so it is
   * not part of the servlet's serialized form.
   */
  private transient Generator generator;

  @Override
  public void init() throws ServletException {
    try {
      // The named class needs an accessible no-argument constructor; reflective failures become a
      // ServletException.
      this.generator = (Generator) Class.forName(getInitParameter("generator")).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException ex) {
      throw new ServletException(ex);
    }
  }

  /**
   * Answers 400 when a required parameter is missing, 401 or 403 when the permission check denies
   * access, else the generator's XML or error.
   */
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    Database db = null;
    try {
      db = Database.open();
      Requires requires = this.generator.getClass().getAnnotation(Requires.class);
      // Parameters are checked before any permission check, so a missing one yields 400 even for
      // an anonymous user.
      for (String name : requires == null ? new String[0] : requires.parameters()) {
        if (Strings.isEmpty(req.getParameter(name))) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing parameter " + name);
          return;
        }
      }
      GeneratorRequest request = new GeneratorRequest(req, db);
      Permissions permissions = new Permissions();
      // Generators that do not implement SingleCheck run without a permission check.
      if (this.generator instanceof SingleCheck
          && !PermissionManager.check(req, db, permissions, ((SingleCheck) this.generator).getPermissionCheck(request))) {
        // The check just run filled memberId, so an anonymous user gets 401 and a signed-in member
        // who is denied gets 403.
        res.sendError(permissions.getMemberId() == null ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN);
        return;
      }
      GeneratorResponse response = new GeneratorResponse();
      this.generator.process(request, response);
      if (response.status != null) {
        res.sendError(response.status.code, response.message);
      } else {
        res.setContentType("application/xml;charset=UTF-8");
        res.getWriter().write(response.content.toString());
      }
    } catch (DatabaseException ex) {
      // A database failure, including a failure to open the database, answers 502 with the
      // exception message.
      res.sendError(HttpServletResponse.SC_BAD_GATEWAY, ex.getMessage());
    } finally {
      if (db != null) db.close();
    }
  }
}
