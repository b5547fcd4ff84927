/*
 * Stand-in for the maker's web framework, which no registry serves: the servlet that runs the services.
 */
package org.obvavik.berlioz.servlet;

import java.io.IOException;
import java.io.StringWriter;
import java.util.StringJoiner;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.MatchingService;
import org.obvavik.berlioz.content.ServiceLoader;
import org.obvavik.berlioz.http.HttpMethod;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Answers a request with the XML of the service that matches its path and method.
 */
public final class BerliozServlet {

  /**
   * Loads WEB-INF/config/services.xml.
   */
  public void init(ServletConfig config) throws ServletException {
    try {
      ServiceLoader.getInstance().init(config.getServletContext().getResource("/WEB-INF/config/services.xml"));
      ServiceLoader.getInstance().loadIfRequired();
    } catch (IOException | BerliozException ex) {
      throw new ServletException(ex);
    }
  }

  public void destroy() {
    ServiceLoader.getInstance().clear();
  }

  /**
   * Runs the generators of the matching service inside one root element, or answers 404.
   */
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    MatchingService match = ServiceLoader.getInstance().getDefaultRegistry().get(path(req), req.getMethod());
    if (match == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    StringWriter out = new StringWriter();
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("root", true);
    xml.attribute("service", match.service().id());
    ContentRequest content = new ContentRequest(req);
    for (ContentGenerator generator : match.service().generators()) {
      generator.process(content, xml);
    }
    xml.closeElement();
    res.setContentType("application/xml;charset=UTF-8");
    res.getWriter().write(out.toString());
  }

  /**
   * Sends the methods that have a service for the path in an Allow header.
   */
  public void doOptions(HttpServletRequest req, HttpServletResponse res) {
    StringJoiner allow = new StringJoiner(", ");
    for (HttpMethod method : HttpMethod.values()) {
      if (ServiceLoader.getInstance().getDefaultRegistry().get(path(req), method.name()) != null) allow.add(method.name());
    }
    res.setHeader("Allow", allow.toString());
  }

  /**
   * @return the request URI less the context path and one trailing .html, .xml or .json.
   */
  private static String path(HttpServletRequest req) {
    return req.getRequestURI().substring(req.getContextPath().length()).replaceFirst("\\.(html|xml|json)$", "");
  }
}
