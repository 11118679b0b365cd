package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * What the stand-in servers share: a local HTTP server on a free port of the loopback address
 * that hands each request to respond.
 */
public abstract class LocalServer {

  private HttpServer server;

  /** Starts serving on a free port of the loopback address. */
  public synchronized void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        try {
          respond(exchange);
        } finally {
          exchange.close();
        }
      }
    });
    server.start();
  }

  public void stop() {
    HttpServer running;
    // a request in flight needs this lock to finish, and HttpServer.stop waits for it
    synchronized (this) {
      running = server;
      server = null;
    }
    if (running != null) {
      running.stop(0);
    }
  }

  /** The value for the app's address key of this server (see each stand-in): host and port. */
  public synchronized String getAddress() {
    InetSocketAddress address = server.getAddress();
    return address.getAddress().getHostAddress() + ":" + address.getPort();
  }

  protected abstract void respond(HttpExchange exchange) throws IOException;

  protected static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /** The name=value pairs of a query or form body, decoded. */
  protected static Map<String, String> parse(String query) throws IOException {
    Map<String, String> map = new HashMap<String, String>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) {
          map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
      }
    }
    return map;
  }

  /** Answers with the status and the body as UTF-8 text, unless another type is set (no body when it is empty). */
  protected static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().putIfAbsent("Content-Type", java.util.Collections.singletonList("text/plain; charset=utf-8"));
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
    }
  }
}
