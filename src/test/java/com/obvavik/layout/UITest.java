/*
 * Starts one server on the seeded in-memory database, adds label files for two groups, and signs
 * in alice, bob and carol next to an anonymous client, each keeping its own cookies. All tests
 * share these clients and the server, reading status codes, Location headers and XML bodies. They
 * cover the context written for pages, access and licence rules, redirects between URL forms,
 * session and CSRF handling, reloading of services and analytics, and the ticket log with its
 * filters. Edits to services.xml and analytics.xml stay in place for the tests that run after
 * them.
 */
package com.obvavik.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The UI pages, access rules and ticket log, on the seeded database.
 */
class UITest {

  static TestServer server;

  static HttpClient anonymous, alice, bob, carol;

  @BeforeAll
  static void start() throws Exception {
    // Lets the document test send its own Host header; it has to be set before any HttpClient is
    // built.
    System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
    server = new TestServer("emailDomain=pshosts\nportalHref=https://id.example/\nportalDisplay=link\n"
        + "idTokenEmailDomains=corp.example\npasswordEmailDomains=example.com\n", TestServer.DB);
    Path labels = Files.createDirectories(server.folder.resolve("config/labels"));
    // acme-team gets the labels draft and final.
    Files.writeString(labels.resolve("acme-team.txt"), "draft\nfinal\n");
    // acme-docs.txt is made a folder, so reading the acme-docs labels fails; the failing-part test
    // depends on this.
    Files.createDirectories(labels.resolve("acme-docs.txt"));
    anonymous = server.client(null);
    // Each sign-in is a POST with a username and no password, and the session cookie stays in the
    // client.
    alice = server.client("alice");
    bob = server.client("bob");
    carol = server.client("carol");
  }

  static void assertStatus(int status, HttpClient client, String path) throws Exception {
    assertEquals(status, server.get(client, path).statusCode(), path);
  }

  static void assertRedirect(String location, HttpClient client, String path) throws Exception {
    HttpResponse<String> res = server.get(client, path);
    assertEquals(302, res.statusCode(), path);
    // orElse(null) turns a missing Location header into an assertion failure instead of an
    // exception.
    assertEquals("http://localhost:" + server.port + location, res.headers().firstValue("Location").orElse(null));
  }

  static String sessionId(HttpClient client) throws Exception {
    // (?s) lets .* run across lines. If the body has no session element, replaceAll matches
    // nothing and returns the whole body.
    return server.get(client, "/ui/home.html").body().replaceAll("(?s).*<session id=\"([^\"]+)\".*", "$1");
  }

  @Test
  void documentPageWritesTheWholeContext() throws Exception {
    String xml = server.get(carol, "/ui/g/acme-team/d/1.html").body();
    for (String part : new String[] { "<root service=\"group-document\">", "<ui>\n<style theme=\"default\"/><portal href=\"https://id.example/\" title=\"https://id.example/\" display=\"link\"/></ui>",
        "<constants build-number=", "<resolved-host>localhost</resolved-host>", "<context error-reporting=\"true\"",
        "<group id=\"3\" name=\"acme-team\" type=\"group\" members=\"1\"/>", "<label name=\"final\"/>",
        "<property name=\"errorReportAddress\" value=\"errors@corp.example\"/>", "<uri id=\"1\" path=\"/acme/docs/a.xml\"",
        "<analytics", "external-only=\"true\" external=\"true\"><member id=\"3\" username=\"carol\" email=\"carol@corp.example\" self=\"true\"/>",
        "<permissions view-group=\"true\" view-members=\"true\" view-uri=\"true\"/>", "<group-permissions view-group=\"true\"" }) {
      // Each expected fragment is also the failure message, so a failure names the missing part.
      assertTrue(xml.contains(part), part);
    }
    xml = server.get(alice, "/ui/home.html").body();
    // alice, an administrator, gets a CSRF token and admin-system, and nothing marked external.
    assertTrue(xml.contains("csrf-token=") && !xml.contains("external") && xml.contains("admin-system=\"true\""), xml);
    HttpRequest.Builder alias = HttpRequest.newBuilder(URI.create("http://localhost:" + server.port + "/ui/home.html"));
    // Sending Host alias.localhost makes the page report docs.localhost as its resolved host.
    assertTrue(server.send(carol, alias.header("Host", "alias.localhost")).body().contains("<resolved-host>docs.localhost<"));
  }

  @Test
  void failingPartBecomesAComment() throws Exception {
    String xml = server.get(bob, "/ui/g/acme-docs.html").body();
    // The failed labels become a comment right after defaulthost, and the context is still
    // completed with empty properties.
    assertTrue(xml.contains("<defaulthost>docs.localhost</defaulthost><!--Unable to load labels: "), xml);
    assertTrue(xml.contains("<properties/></context>"), xml);
  }

  @Test
  void optionsAndOtherMethodsGoToBerlioz() throws Exception {
    HttpResponse<String> res = server.send(anonymous, "OPTIONS", "/ui/signin.html");
    // The sign-in path has GET and POST services, and HEAD is answered by GET, which gives this
    // list.
    assertEquals("GET, HEAD, POST", res.headers().firstValue("Allow").orElse(null));
    // No service handles PATCH, so the answer is 404 rather than 405.
    assertEquals(404, server.send(alice, "PATCH", "/ui/home.html").statusCode());
  }

  @Test
  void unknownThingsAreNotFound() throws Exception {
    for (String path : new String[] { "/ui/nothing.html", "/ui/g/none.html", "/ui/g/acme-admin.html", "/ui/p/admin.html",
        "/ui/m/nobody.html", "/ui/d/abc.html", "/ui/d/99.html" }) {
      assertStatus(404, alice, path);
    }
    // A known member page answers 200, which shows the 404s above come from the paths, not from
    // alice.
    assertStatus(200, alice, "/ui/m/carol.html");
  }

  @Test
  void anonymousUsersSignIn() throws Exception {
    // The original path and query travel URL-encoded in the location parameter.
    assertRedirect("/ui/signin.html?location=%2Fui%2Fhome.html%3Fa%3Db", anonymous, "/ui/home.html?a=b");
    // A .json request answers 401 instead of being redirected.
    assertStatus(401, anonymous, "/ui/g/acme-docs.json");
    // A second bob client, so that signing out does not end the session the other tests use.
    HttpClient dave = server.client("bob");
    assertStatus(200, dave, "/ui/home.html");
    assertStatus(200, dave, "/ui/signout.html");
    // After sign-out the session is gone, so home redirects again.
    assertStatus(302, dave, "/ui/home.html");
  }

  @Test
  void accessRules() throws Exception {
    assertStatus(200, bob, "/ui/account/settings.html");
    // The licence always refuses: admin and group admin pages need payment, save the licence page
    assertStatus(402, alice, "/ui/admin/users.html");
    assertStatus(402, bob, "/ui/admin/users.html");
    assertStatus(200, alice, "/ui/admin/license.html");
    assertStatus(402, bob, "/ui/g/acme-docs/admin.html");
    assertStatus(200, bob, "/ui/g/acme-docs.html");
    assertStatus(200, alice, "/ui/g/acme-docs.html");
    // carol is a member elsewhere, yet acme-docs gives her 402, not 403.
    assertStatus(402, carol, "/ui/g/acme-docs.html");
    // A URI with no group that the member can see in none of its groups
    assertStatus(403, carol, "/ui/f/2.html");
  }

  @Test
  void redirectsKeepExtensionAndQuery() throws Exception {
    // Requesting /ui/g/acme.html?x=1 leads to /ui/p/acme.html?x=1, while acme-docs goes the other
    // way from p to g. Extension and query are kept.
    assertRedirect("/ui/p/acme.html?x=1", bob, "/ui/g/acme.html?x=1");
    assertRedirect("/ui/g/acme-docs/d/1.xml", bob, "/ui/p/acme-docs/d/1.xml");
    assertRedirect("/ui/g/acme-docs/f/2.html?x=1", bob, "/ui/g/acme-docs/d/2.html?x=1");
    assertRedirect("/ui/g/acme-docs/d/1.html", bob, "/ui/g/acme-docs/f/1.html");
    // The group-less URI 1 leads to acme-docs for bob but to acme-team for carol, so the target
    // group depends on the member.
    assertRedirect("/ui/g/acme-docs/d/1.json?x=1", bob, "/ui/d/1.json?x=1");
    assertRedirect("/ui/g/acme-team/d/1.html", carol, "/ui/d/1.html");
    // An external URI goes to a group that refers to it
    assertRedirect("/ui/g/acme-team/d/3.html", carol, "/ui/d/3.html");
  }

  @Test
  void sessionIdInURLBecomesASecureCookie() throws Exception {
    // The anonymous client puts bob's session ID in the path; the response must set it as a Secure
    // JSESSIONID cookie.
    HttpResponse<String> res = server.get(anonymous, "/ui/home.html;jsessionid=" + sessionId(bob));
    assertTrue(res.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("JSESSIONID=") && c.contains("Secure")));
  }

  @Test
  void postNeedsTheAntiCSRFToken() throws Exception {
    String token = server.get(bob, "/ui/home.html").body().replaceAll("(?s).*csrf-token=\"([^\"]+)\".*", "$1");
    // A wrong token makes the POST fail with 500, while the token taken from bob's page is
    // accepted.
    assertEquals(500, server.send(bob, "POST", "/ui/account.html?csrf-token=wrong").statusCode());
    assertEquals(200, server.send(bob, "POST", "/ui/account.html?csrf-token=" + token).statusCode());
  }

  @Test
  void administratorSetsTheServerMessage() throws Exception {
    server.get(alice, "/ui/home.html?ps-servermessage=Back+soon");
    // bob is not an administrator, so his message is ignored and carol still sees alice's.
    server.get(bob, "/ui/home.html?ps-servermessage=Ignored");
    assertTrue(server.get(carol, "/ui/home.html").body().contains("<server-message>Back soon</server-message>"));
    // An empty value clears the message.
    server.get(alice, "/ui/home.html?ps-servermessage=");
    assertFalse(server.get(carol, "/ui/home.html").body().contains("<server-message>"));
  }

  @Test
  void servicesAndAnalyticsReload() throws Exception {
    Path config = server.webapp.resolve("WEB-INF/config");
    Files.writeString(config.resolve("services.xml"), Files.readString(config.resolve("services.xml")).replace("<services>",
        "<services><service id=\"news\" method=\"get\" pattern=\"/ui/news\"><generator class=\"com.obvavik.layout.ui.LayoutContextInfo\"/></service>"));
    Files.writeString(config.resolve("analytics.xml"), "<analytics id=\"x\"/>");
    // Without a reload the edited services.xml is not read yet.
    assertStatus(404, bob, "/ui/news.html");
    // bob's reload request is ignored; only alice's, on the next line, loads the new service.
    assertStatus(404, bob, "/ui/news.html?berlioz-reload=true");
    assertStatus(200, alice, "/ui/news.html?berlioz-reload=true");
    // ps-reload reloads analytics even for bob, and the page then carries the new analytics
    // element.
    assertTrue(server.get(bob, "/ui/home.html?ps-reload=true").body().contains("<analytics id=\"x\"/>"));
  }

  @Test
  void ticketLog() throws Exception {
    // A fresh bob client whose session ID is the ticket, so its log holds only these requests.
    HttpClient erin = server.client("bob");
    String ticket = sessionId(erin);
    server.get(erin, "/ui/g/acme-docs/d/1.html");
    server.get(erin, "/ui/nothing.html");
    server.get(erin, "/ui/signout.html");
    // Reads the first file in the log folder, so the test expects a single log file.
    String log = Files.readString(Files.list(server.folder.resolve("logs")).findFirst().get());
    // Log lines are tab-separated: level, ticket, group ID, username, component and status.
    assertTrue(log.contains("\tINFO\t" + ticket + "\t1\tbob\tui:group-document\t200\t"), log);
    assertFalse(log.contains("ui:signout"), log);
    String url = "/service/ticket-log?ticket=" + ticket;
    String xml = server.get(alice, url).body();
    assertTrue(xml.startsWith("<ticket-log ticket=\"" + ticket + "\""), xml);
    assertTrue(xml.contains("group=\"1\" member=\"bob\" component=\"ui:group-document\" status=\"200\""), xml);
    // The 404 is logged twice: for the page, then for the error page
    assertTrue(xml.contains("total=\"5\""), xml);
    // Leaving out INFO entries keeps 2 of the 5.
    assertTrue(server.get(alice, url + "&date=today&single_day=false&include_info=false").body().contains("total=\"2\""));
    assertTrue(server.get(alice, url + "&include_types=ERROR").body().contains("total=\"0\""));
    // Page 2 of size 3 over 5 entries holds 2, so splitting on <entry gives 3 pieces.
    assertTrue(server.get(alice, url + "&page=2&pagesize=3").body().split("<entry").length == 3);
    // A start time one minute ahead excludes every entry.
    assertTrue(server.get(alice, url + "&from=" + LocalTime.now().plusMinutes(1)).body().contains("total=\"0\""));
    assertTrue(server.get(alice, url + "&to=23:59:59").body().contains("total=\"5\""));
    assertTrue(server.get(bob, url + "&index=1").body().contains("total=\"1\""));
    // Without an index bob is refused, and so is his admin=true request on the next line.
    assertEquals(403, server.get(bob, url).statusCode());
    assertEquals(403, server.get(bob, url + "&index=1&admin=true").statusCode());
    assertEquals(403, server.get(carol, url + "&index=1").statusCode());
    assertEquals(403, server.get(carol, url + "&index=99").statusCode());
    assertEquals(401, server.get(anonymous, url).statusCode());
    // An unreadable date and a missing ticket both answer 400.
    assertEquals(400, server.get(alice, url + "&date=soon").statusCode());
    assertEquals(400, server.get(alice, "/service/ticket-log").statusCode());
  }
}
