package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
}
