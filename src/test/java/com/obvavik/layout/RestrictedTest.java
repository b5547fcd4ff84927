/*
 * Runs one server for all its tests, configured with a developer product key, a disabled
 * organisation and a log folder setting that names a file. Each test checks how one of these
 * settings changes the status or body that clients receive.
 */
package com.obvavik.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A developer licence, a disabled organisation and a log folder that cannot be read.
 */
class RestrictedTest {

  static TestServer server;

  @BeforeAll
  static void start() throws Exception {
    // pom.xml is a file in the working directory, so the log folder setting names something that
    // cannot be listed as a folder.
    server = new TestServer("productKey=dev\norganizationDisabled=true\nlogFolder=pom.xml\n", TestServer.DB);
  }

  @Test
  void developerLicenceServesLocalhostOnly() throws Exception {
    HttpClient client = server.client(null);
    assertEquals(200, server.get(client, "/ui/signin.html").statusCode());
    assertEquals(402, server.send(client, HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.port + "/ui/signin.html"))).statusCode());
  }

  @Test
  void disabledOrganizationSignsOutAllButAdministrators() throws Exception {
    HttpClient alice = server.client("alice");
    // alice stays signed in despite the disabled organisation; her page only carries the disabled
    // flag.
    assertTrue(server.get(alice, "/ui/home.html").body().contains("<ui disabled=\"true\">"));
    HttpClient bob = server.client(null);
    // A sign-in for bob is refused with 403, so his next page request is redirected to sign in.
    assertEquals(403, server.send(bob, "POST", "/ui/signin.html?username=bob").statusCode());
    assertEquals(302, server.get(bob, "/ui/home.html").statusCode());
  }

  @Test
  void unreadableLogFolderIsAServerError() throws Exception {
    assertEquals(500, server.get(server.client("alice"), "/service/ticket-log?ticket=x").statusCode());
  }
}
