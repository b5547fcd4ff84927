/*
 * Starts a server with an empty database.properties and checks that a group page redirects with
 * 302 to the setup page, while the setup page itself still answers 200.
 */
package com.obvavik.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * With no DBURL the server is not set up yet.
 */
class NoDatabaseTest {

  @Test
  void pagesRedirectToSetup() throws Exception {
    TestServer server = new TestServer("", "");
    HttpClient client = server.client(null);
    HttpResponse<String> res = server.get(client, "/ui/g/acme-docs.html");
    assertEquals(302, res.statusCode());
    // The Location is absolute: it uses the localhost host and the port Jetty picked.
    assertEquals("http://localhost:" + server.port + "/ui/setup.html", res.headers().firstValue("Location").get());
    assertEquals(200, server.get(client, "/ui/setup.html").statusCode());
  }
}
