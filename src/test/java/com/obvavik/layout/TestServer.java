package com.obvavik.layout;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the web app, its web.xml included, in embedded Jetty with a config folder of its own.
 */
final class TestServer {

  /**
   * An in-memory database seeded by seed.sql.
   */
  static final String DB = "DBURL=jdbc:h2:mem:test;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

  final Path folder;

  final Path webapp;

  final int port;

  /**
   * @param global   Lines added to global.properties.
   * @param database The content of database.properties.
   */
  TestServer(String global, String database) throws Exception {
    this.folder = Files.createTempDirectory(Files.createDirectories(Path.of("target/it")), "run");
    Path config = Files.createDirectories(this.folder.resolve("config"));
    Files.writeString(config.resolve("global.properties"), "webSiteAddress=localhost\nlogFolder=" + this.folder.resolve("logs") + '\n' + global);
    Files.writeString(config.resolve("database.properties"), database);
    System.setProperty("obvavik.config", config.toString());
    if (database.equals(DB)) {
      try (Connection c = DriverManager.getConnection(DB.substring(6))) {
        c.createStatement().execute("RUNSCRIPT FROM 'classpath:seed.sql'");
      }
    }
    // A copy, so that tests may change the services and analytics
    this.webapp = this.folder.resolve("webapp");
    try (Stream<Path> files = Files.walk(Path.of("src/main/webapp"))) {
      for (Path p : (Iterable<Path>) files::iterator) Files.copy(p, this.webapp.resolve(Path.of("src/main/webapp").relativize(p).toString()));
    }
    Server server = new Server(0);
    server.setHandler(new WebAppContext(this.webapp.toString(), "/"));
    server.start();
    this.port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /**
   * @return a client that keeps its cookies and does not follow redirects, signed in as the user
   *         unless null.
   */
  HttpClient client(String username) throws Exception {
    HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    if (username != null) send(client, "POST", "/ui/signin.html?username=" + username);
    return client;
  }

  HttpResponse<String> send(HttpClient client, String method, String path) throws Exception {
    return send(client, HttpRequest.newBuilder(URI.create("http://localhost:" + this.port + path)).method(method, HttpRequest.BodyPublishers.noBody()));
  }

  HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  HttpResponse<String> get(HttpClient client, String path) throws Exception {
    return send(client, "GET", path);
  }
}
