/*
 * Starts a server whose database URL cannot be opened and checks that a page request answers 502
 * with an XML body from the error service instead of the page.
 */
package com.obvavik.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * A database that cannot be reached.
 */
class BadDatabaseTest {

  @Test
  void pagesAnswerBadGatewayWithTheErrorPage() throws Exception {
    TestServer server = new TestServer("", "DBURL=jdbc:none:db");
    HttpResponse<String> res = server.get(server.client(null), "/ui/home.html");
    assertEquals(502, res.statusCode());
    assertTrue(res.body().startsWith("<root service=\"error\">"), res.body());
  }
}
