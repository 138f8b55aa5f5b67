// Stand-in for the plug-in's licence server: on 127.0.0.1 it answers every request with a refusal.
// Start: java -cp target/classes licenceserver.LicenceServer [PORT] (8765 by default).
package licenceserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      byte[] refusal = "{\"status\":false,\"msg\":\"no licence\"}".getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, refusal.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(refusal);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
  }
}
