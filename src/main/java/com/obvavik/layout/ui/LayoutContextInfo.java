/*
 * Writes the page-layout context as XML for every request, in a fixed order. process first writes
 * the parts that need no request context: organisation UI settings, system constants and any
 * server message. It then writes the resolved host, context details and analytics only when a
 * SharedRequestContext was stored on the request, and always ends with the session. Inside
 * writeContext each optional part has its own try block, so one failing lookup is logged and
 * becomes an XML comment through writeErrorAsComment while the rest is still written. A
 * UniversalPrinter wrapping the same XMLWriter is flushed before direct writes, keeping both kinds
 * of output in order.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.GroupProperties;
import com.obvavik.base.label.LabelConfig;
import com.obvavik.base.label.LabelConfigManager;
import com.obvavik.base.mail.Emails;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.organization.UIConfig;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.rule.GroupURIRule;
import com.obvavik.base.security.IdentityConfig;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.ServerMessage;

import java.io.IOException;
import java.time.ZoneId;

import javax.servlet.http.HttpSession;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The content generator that outputs information about the context.
 */
public class LayoutContextInfo implements ContentGenerator {

  /**
   * Default logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LayoutContextInfo.class);

  /**
   * The context is looked up under the class name of SharedRequestContext and may be absent, in
   * which case only the context-free parts and a reduced session are written.
   */
  @Override
  public void process(ContentRequest req, XMLWriter xml) {

    // Retrieve the request context
    SharedRequestContext context = (SharedRequestContext) req.getAttribute(SharedRequestContext.class.getName());

    // A single catch covers every section, so the first exception stops all later output and is
    // reported as a comment in its place.
    try {
      // Write organisation info
      writeOrganization(xml);

      // Write system config
      writeConstants(xml);

      // Write message
      writeServerMessage(xml);

      // Add additional information only if a request context is present
      if (context != null) {
        writeResolvedHost(xml, context);

        // Output context information
        writeContext(xml, context);

        // Write information to view stats
        writeAnalytics(xml, req, context);

      } else {
        // The comment marks that resolved host, context and analytics were skipped.
        xml.writeComment("Context information is unavailable");
      }

      // Write member information
      writeSession(xml, req, context);

    } catch (Exception ex) {
      try {
        // A null message falls back to the exception's simple class name, so the comment is never
        // empty.
        String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
        // XML comments may not contain "--", so each run of two or more hyphens becomes a single
        // em dash.
        xml.writeComment(message.replaceAll("--+", "—"));
      } catch (Exception ex2) {
        // Just log
        LOGGER.error("Unable to generate Layout context info", ex2);
      }
    }

  }

  /**
   * Outputs basic information about the organization
   * @param xml The XML writer
   * @throws IOException The unlikely situation that writing to the writer fails.
   */
  private void writeOrganization(XMLWriter xml) throws IOException {
    OrganizationManager organizationManager = OrganizationManager.instance();
    UIConfig config = organizationManager.getUIConfig();
    // The disabled and error attributes appear only when true and are added before any child
    // element is opened.
    xml.openElement("ui", true);
    if (organizationManager.isDisabled()) {
      xml.attribute("disabled", "true");
    }
    if (organizationManager.hasError()) {
      xml.attribute("error", "true");
    }
    xml.openElement("style", true);
    // The theme comes from the organisation UIConfig; a null theme would throw here and be caught
    // in process.
    xml.attribute("theme", config.getTheme().toString());
    xml.closeElement();

    // Portal info
    IdentityConfig.Portal portal = SecurityUtils.getIdentityConfig().getPortal();
    // The portal element appears only when the identity configuration defines a portal; its
    // display value is written in lower case.
    if (portal != null) {
      xml.openElement("portal", true);
      xml.attribute("href", portal.getHref());
      xml.attribute("title", portal.getTitle());
      xml.attribute("display", portal.getDisplay().name().toLowerCase());
      xml.closeElement();
    }

    // The configured header XML is written as-is inside the ui element, after style and portal.
    xml.writeXML(config.getHeaderXML());
    xml.closeElement();
  }

  /**
   * Outputs system configuration constants.
   *
   * @param xml The XML writer
   * @throws IOException The unlikely situation that writing to the writer fails.
   */
  private void writeConstants(XMLWriter xml) throws IOException {
    xml.openElement("constants");

    // api-port and publish-engine-url are written only when their settings exist; the others are
    // always written, some with a fallback default.
    if (GlobalSettings.get("apiPort") != null) xml.attribute("api-port", GlobalSettings.get("apiPort"));
    xml.attribute("build-number", Settings.getObvaVikVersion());
    xml.attribute("document-port", Settings.getDocumentPort());
    xml.attribute("document-scheme", Settings.getDocumentScheme());
    xml.attribute("email-domain", GlobalSettings.get("emailDomain"));
    xml.attribute("email-sender-domain", GlobalSettings.get("emailSenderDomain"));
    xml.attribute("global-template", GlobalSettings.getGlobalTemplate(""));
    xml.attribute("index-version", String.valueOf(Settings.CURRENT_INDEX_VERSION));
    xml.attribute("license-expires", GlobalSettings.get("licenseExpires", ""));
    xml.attribute("manager-disable", GlobalSettings.get("managerDisable", ""));
    // Without a maxAttachmentSize setting, 10000000 is written; both notification limits default
    // to "20".
    xml.attribute("max-attachment-size", GlobalSettings.get("maxAttachmentSize", "10000000"));
    xml.attribute("max-version-notifications", GlobalSettings.get("maxVersionNotifications", "20"));
    xml.attribute("max-workflow-notifications", GlobalSettings.get("maxWorkflowNotifications", "20"));
    if (GlobalSettings.get("publishEngineUrl") != null) xml.attribute("publish-engine-url", GlobalSettings.get("publishEngineUrl"));
    xml.attribute("site-prefix", GlobalSettings.getSitePrefix());
    xml.attribute("website-address", GlobalSettings.get("webSiteAddress"));
    xml.attribute("website-port", GlobalSettings.get("webSitePort"));
    xml.attribute("website-scheme", GlobalSettings.get("webSiteScheme"));
    // The flag is written as "true" or "false", false when defaultMinimalUI is unset.
    xml.attribute("default-minimal", String.valueOf(GlobalSettings.get("defaultMinimalUI", false)));
    xml.closeElement();
  }

  /**
   * Outputs the server message from {@link ServerMessage}.
   *
   * @param xml The XML writer
   *
   * @throws IOException The unlikely situation that writing to the writer fails.
   */
  private void writeServerMessage(XMLWriter xml) throws IOException {
    ServerMessage serverMessage = ServerMessage.get();
    // Nothing is written unless a server message is present.
    if (serverMessage.hasMessage()) {
      serverMessage.toXML(xml);
    }
  }

  private void writeResolvedHost(XMLWriter xml, SharedRequestContext context) throws IOException {
    // Written as a separate element before the context element.
    xml.element("resolved-host", context.getResolvedHost());
  }

  /**
   * Add selected information about the context to the XML.
   * <ul>
   * <li>error-reporting</li>
   * <li>administration-enabled</li>
   * <li>timezone</li>
   * </ul>
   *
   * @param xml The XML writer
   * @param context The context loaded for this request.
   * @throws IOException The unlikely situation that writing to the writer fails.
   */
  private void writeContext(XMLWriter xml, SharedRequestContext context) throws IOException {
    xml.openElement("context");
    // True only when email is enabled and the group's errorReportAddress is a valid address.
    xml.attribute("error-reporting", Boolean.toString(isErrorReportingEnabled(context)));
    xml.attribute("administration-enabled", Boolean.toString(context.isAdministrationEnabled()));
    // The server time zone is written only when a self member is present on the context.
    if (context.getSelfMember() != null) {
      xml.attribute("server-timezone", ZoneId.systemDefault().getId());
    }

    // The printer
    UniversalPrinter printer = new UniversalPrinter(new XMLOutputPrinter(xml));

    // Output member information
    Member member = context.getMember();
    // The context member is written here; the self member is written separately under session.
    if (member != null) {
      printer.writeMember(member);
    }

    // Output the group if any
    Group group = context.getGroup();
    if (group != null) {
      try {
        // When emailDomain is "pshosts", the group's default host name is also written as a
        // defaulthost element after the group, if one can be found.
        printer.writeGroup(group, true, true, false, context.getDatabase());
        printer.flush();

        // Output default host
        if ("pshosts".equals(GlobalSettings.get("emailDomain"))) {
          String defaultHostName = getDefaultHost(group);
          if (defaultHostName != null) {
            xml.element("defaulthost", defaultHostName);
          }
        }

      } catch (Exception ex) {
        // A failure writing the group or its default host leaves the labels and properties steps
        // to run.
        writeErrorAsComment(printer, xml, ex, "group");
      }

      // Output labels
      try {
        // Labels are written only when a group is present, each attempt guarded on its own.
        LabelConfig config = LabelConfigManager.getLabelConfig(group);
        config.toXML(xml);
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "labels");
      }
    }

    // Process properties from group
    try {
      // This step sits outside the group check, so it also runs when the context has no group.
      GroupProperties.print(group, context.getDatabase(), printer);
    } catch (Exception ex) {
      writeErrorAsComment(printer, xml, ex, "group properties");
    }

    // Output URI if defined
    URI uri = context.getURI();
    // The URI is written last, only when the context has one.
    if (uri != null) {
      try {
        printer.writeURI(uri, true, context.getDatabase());
      } catch (Exception ex) {
        writeErrorAsComment(printer, xml, ex, "uri");
      }
    }

    // Flush and close
    printer.flush();
    // The printer has been flushed just before, so its output ends up inside the context element.
    xml.closeElement();
  }

  /**
   * The session element is always written; the member and permission parts need a context,
   * otherwise a comment takes their place.
   */
  private void writeSession(XMLWriter xml, ContentRequest req, @Nullable SharedRequestContext context) throws IOException {
    HttpSession session = req.getSession();
    // The token is fetched before the null check, so csrf-token is written even when the request
    // has no session.
    String token = SecurityUtils.getAntiCSRFToken(session);

    xml.openElement("session");
    if (session != null) {
      xml.attribute("id", session.getId());
    }
    xml.attribute("csrf-token", token);

    if (context != null) {
      // Output self member
      Member self = context.getSelfMember();
      if (self != null) {
        IdentityConfig config = SecurityUtils.getIdentityConfig();
        // The two flags are independent: an email allowed both an ID token and a password gets
        // only external, one refused passwords gets external-only, and both flags can appear
        // together.
        boolean isExternal = config.allowsIDTokenForEmail(self.getEmail());
        boolean isExternalOnly = !config.allowsPasswordForEmail(self.getEmail());
        if (isExternalOnly) {
          xml.attribute("external-only", "true");
        }
        if (isExternal) {
          xml.attribute("external", "true");
        }

        // Write the associated member
        UniversalPrinter printer = new UniversalPrinter(new XMLOutputPrinter(xml));
        // Whether the self member is an administrator is passed to the printer, which decides what
        // extra member detail to write.
        printer.writeMember(self, true, true, "member", null, context.isSelfAdmin());
        printer.flush();
      }

      // Write member permissions
      Permissions permissions = context.getPermissions();
      // Member permissions and group permissions are written as separate elements, each only when
      // present.
      if (permissions != null) {
        writePermissions(xml, permissions, "permissions");
      }

      // Write group permissions
      Permissions groupPermissions = context.getGroupPermissions();
      if (groupPermissions != null) {
        writePermissions(xml, groupPermissions, "group-permissions");
      }
    } else {
      xml.writeComment("Member/permissions unavailable");
    }
    xml.closeElement();
  }

  /**
   * Serialise the {@link Permissions} to XML
   *
   * @param xml The XML writer
   * @param permissions The list of permissions
   * @param tagName The tag name to use for the permissions: e.g. {@code permissions}, {@code group-permissions}...
   *
   * @throws IOException The unlikely situation that writing to the writer fails.
   */
  private static void writePermissions(XMLWriter xml, Permissions permissions, String tagName) throws IOException {
    // Each attribute is written only when its getter returns Boolean.TRUE; null and false values
    // are left out, so only granted rights appear as "true".
    xml.openElement(tagName);
    {
      if (permissions.getAddEditXLinks() == Boolean.TRUE) {
        xml.attribute("add-edit-xlinks", "true");
      }
      if (permissions.getAddWorkflowXLinks() == Boolean.TRUE) {
        xml.attribute("add-workflow-xlinks", "true");
      }
      if (permissions.getAddURLs() == Boolean.TRUE) {
        xml.attribute("add-urls", "true");
      }
      if (permissions.getAddXLinks() == Boolean.TRUE) {
        xml.attribute("add-xlinks", "true");
      }
      if (permissions.getAdminDatabase() == Boolean.TRUE) {
        xml.attribute("admin-database", "true");
      }
      if (permissions.getAdminSystem() == Boolean.TRUE) {
        xml.attribute("admin-system", "true");
      }
      if (permissions.getApproveAllXLinks() == Boolean.TRUE) {
        xml.attribute("approve-all-xlinks", "true");
      }
      if (permissions.getArchiveAllXLinks() == Boolean.TRUE) {
        xml.attribute("archive-all-xlinks", "true");
      }
      if (permissions.getArchiveGroup() == Boolean.TRUE) {
        xml.attribute("archive-group", "true");
      }
      if (permissions.getArchiveURI() == Boolean.TRUE) {
        xml.attribute("archive-uri", "true");
      }
      if (permissions.getArchiveXLinks() == Boolean.TRUE) {
        xml.attribute("archive-xlinks", "true");
      }
      if (permissions.getAssignAllXLinks() == Boolean.TRUE) {
        xml.attribute("assign-all-xlinks", "true");
      }
      if (permissions.getConfigProject() == Boolean.TRUE) {
        xml.attribute("config-project", "true");
      }
      if (permissions.getDeleteAllXLinks() == Boolean.TRUE) {
        xml.attribute("delete-all-xlinks", "true");
      }
      if (permissions.getDeleteGroup() == Boolean.TRUE) {
        xml.attribute("delete-group", "true");
      }
      if (permissions.getDeleteURI() == Boolean.TRUE) {
        xml.attribute("delete-uri", "true");
      }
      if (permissions.getDeleteXLinks() == Boolean.TRUE) {
        xml.attribute("delete-xlinks", "true");
      }
      if (permissions.getEditAllXLinks() == Boolean.TRUE) {
        xml.attribute("edit-all-xlinks", "true");
      }
      if (permissions.getEditAllURLs() == Boolean.TRUE) {
        xml.attribute("edit-all-urls", "true");
      }
      if (permissions.getEditGroup() == Boolean.TRUE) {
        xml.attribute("edit-group", "true");
      }
      if (permissions.getEditURI() == Boolean.TRUE) {
        xml.attribute("edit-uri", "true");
      }
      if (permissions.getEditXLinks() == Boolean.TRUE) {
        xml.attribute("edit-xlinks", "true");
      }
      if (permissions.getSetGroups() == Boolean.TRUE) {
        xml.attribute("set-groups", "true");
      }
      if (permissions.getViewGroup() == Boolean.TRUE) {
        xml.attribute("view-group", "true");
      }
      if (permissions.getViewMembers() == Boolean.TRUE) {
        xml.attribute("view-members", "true");
      }
      if (permissions.getViewURI() == Boolean.TRUE) {
        xml.attribute("view-uri", "true");
      }
    }
    xml.closeElement();
  }

  private void writeAnalytics(XMLWriter xml, ContentRequest req, SharedRequestContext context) throws IOException {
    // A ps-reload=true parameter makes LayoutAnalytics reload its content instead of reusing what
    // it holds.
    boolean reload = "true".equals(req.getParameter("ps-reload"));
    LayoutAnalytics analytics = LayoutAnalytics.get(context.getServletContext(), reload);
    // Analytics XML is written only when there is content.
    if (analytics.hasContent()) {
      analytics.toXML(xml);
    }
  }

  /**
   * Used by writeContext so that a failing part becomes a logged warning plus an XML comment
   * naming that part, and output can go on.
   */
  public void writeErrorAsComment(UniversalPrinter printer, XMLWriter xml, Exception ex, String object) throws IOException {
    LOGGER.warn("Unable to load {}", object, ex);
    // Hyphen runs become an em dash because XML comments may not contain "--"; a null message
    // falls back to the class name.
    String message = ex.getMessage() != null ? ex.getMessage().replaceAll("--+", "—") : ex.getClass().getSimpleName();
    // Flushing first puts anything the printer still holds before the comment, keeping document
    // order.
    printer.flush();
    xml.writeComment("Unable to load " + object + ": " + message);
  }

  /**
   * Indicates whether a valid error report address is defined for the group of the context.
   *
   * @throws IOException if an I/O error occurs
   */
  private static boolean isErrorReportingEnabled(SharedRequestContext context) throws IOException {
    // Disabled emails turn error reporting off without reading group properties.
    if (Emails.areDisabled()) return false;
    try {
      // Reads errorReportAddress from the context group's properties; a missing or invalid address
      // counts as disabled.
      String errorReportAddress = GroupProperties.get(context.getDatabase(), context.getGroup()).getProperty("errorReportAddress");
      return Emails.isAddress(errorReportAddress);

    } catch (DatabaseException ex) {
      // A database failure counts as error reporting being disabled rather than failing the
      // context output.
      return false;
    }
  }

  /**
   * Returns null when the group has no default group URI, that URI has no host, or the lookup
   * fails; only the failure is logged.
   */
  private static @Nullable String getDefaultHost(Group group) {
    try {
      GroupURI gu = GroupURIRule.getDefaultGroupURI(group);
      if (gu == null) return null;
      if (gu.getHost() == null) return null;
      return gu.getHost().getName();
    } catch (GetCollectionException ex) {
      LOGGER.warn("Failed to load defaulthost for group {}", group.getName());
      return null;
    }
  }

}
