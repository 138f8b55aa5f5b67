package com.garriro.sdgq;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Serves files to download on 127.0.0.1; one under /slow/ sends its first half, then waits for
 * release; one under /chunked/ is sent without its length.
 */
class MediaServer {
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  /**
   * One latch serves every slow response: a single countDown frees them all, and a handler that is
   * never released sends the rest anyway after 10 s.
   */
  final CountDownLatch release = new CountDownLatch(1);
  private final HttpServer server;

  MediaServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = files.get(path);
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      // A length of 0 makes HttpServer send the body chunked, without Content-Length; any other
      // file gets its exact length.
      exchange.sendResponseHeaders(200, path.startsWith("/chunked/") ? 0 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // For a 1000-byte /slow/ file, 500 bytes are written and flushed, so the client sees them
        // before the wait.
        int first = path.startsWith("/slow/") ? body.length / 2 : body.length;
        out.write(body, 0, first);
        out.flush();
        if (first < body.length) {
          release.await(10, TimeUnit.SECONDS);
        }
        out.write(body, first, body.length - first);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    server.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  void stop() {
    // Opening the latch first frees any handler still blocked on a slow body before the server
    // closes.
    release.countDown();
    server.stop(0);
  }
}
