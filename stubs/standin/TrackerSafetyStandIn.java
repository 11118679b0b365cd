package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the Tracker Safety service that TrackerSafetyTask posts to (https://api.example
 * api/location and api/nearby, https://partner.example api/v3/safety/at), for runs on this
 * machine. The task opens its hosts as HttpsURLConnection, which follows the JVM's proxy and trust
 * settings: the stand-in is an HTTPS proxy on a loopback port (https.proxyHost/https.proxyPort)
 * that accepts each CONNECT and answers the request inside over TLS itself, with a certificate for
 * both hosts made at start (keytool) that clientSocketFactory() trusts.
 *
 * It keeps the last position each client sent (api/location: {loc:[lon,lat], ts ms}, the client
 * named by the "id" claim of its x-access-token), and answers api/nearby ({loc:[lon,lat],
 * filters:[{type:"people", radius metres}]}) with the other clients within the radius, as
 * [{"type":"people","objects":[{"id","loc","ts"}]}]; api/v3/safety/at, the partner's collars
 * (sendCollar) within the radius, as [{"type":"collar","objects":[…]}], each named by the SHA-256
 * hex of its serial as the task matches them.
 */
public final class TrackerSafetyStandIn {

  private static final String BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  private final Map<String, double[]> positions = new LinkedHashMap<String, double[]>();
  private final Map<String, double[]> collars = new LinkedHashMap<String, double[]>();
  private ServerSocket server;
  private SSLContext tls;

  /** Makes the certificate and starts the proxy on a free port of the loopback address. */
  public synchronized void start() throws IOException {
    try {
      File keys = File.createTempFile("safety", ".p12");
      keys.delete();
      Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
          "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "standin", "-alias", "safety", "-keyalg", "RSA",
          "-dname", "CN=api.example", "-ext", "SAN=dns:api.example,dns:partner.example", "-validity", "2").redirectErrorStream(true).start();
      keytool.getInputStream().readAllBytes();
      keytool.waitFor();
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keys)) {
        store.load(in, "standin".toCharArray());
      }
      keys.delete();
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, "standin".toCharArray());
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(store);
      tls = SSLContext.getInstance("TLS");
      tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    final ServerSocket listening = server;
    Thread acceptor = new Thread(() -> accept(listening), "safety stand-in");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public void stop() {
    ServerSocket listening;
    synchronized (this) {
      listening = server;
      server = null;
    }
    if (listening != null) {
      try {
        listening.close();
      } catch (IOException e) {
        // closed already
      }
    }
  }

  /** The proxy's host and port, for https.proxyHost and https.proxyPort. */
  public synchronized String getHost() {
    return server.getInetAddress().getHostAddress();
  }

  public synchronized int getPort() {
    return server.getLocalPort();
  }

  /** A socket factory that trusts the stand-in's certificate, for HttpsURLConnection.setDefaultSSLSocketFactory. */
  public synchronized SSLSocketFactory clientSocketFactory() {
    return tls.getSocketFactory();
  }

  /** Takes a position as another client's app would post it (api/location), time in epoch milliseconds. */
  public synchronized void sendLocation(int deviceId, double lat, double lon, long time) {
    positions.put(idOf(deviceId), new double[] { lon, lat, time });
  }

  /** Takes a partner collar's position, time in epoch milliseconds. */
  public synchronized void sendCollar(String serial, double lat, double lon, long time) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(serial.getBytes(StandardCharsets.UTF_8));
      collars.put(String.format("%064x", new BigInteger(1, digest)), new double[] { lon, lat, time });
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The last position the device's client sent, as [longitude, latitude, time ms], or null. */
  public synchronized double[] getPosition(int deviceId) {
    return positions.get(idOf(deviceId));
  }

  /** The device id as the token's "id" claim and the nearby objects' "id" carry it (base 64). */
  private static String idOf(int deviceId) {
    StringBuilder id = new StringBuilder();
    for (long rest = deviceId & 0xffffffffL; id.length() == 0 || rest > 0; rest /= 64) {
      id.insert(0, BASE64_CHARS.charAt((int) (rest % 64)));
    }
    return id.toString();
  }

  private void accept(ServerSocket listening) {
    while (!listening.isClosed()) {
      try {
        final Socket socket = listening.accept();
        new Thread(() -> serve(socket), "safety stand-in request").start();
      } catch (IOException e) {
        return;
      }
    }
  }

  /** CONNECT host:443, then one request over TLS, answered and closed. */
  private void serve(Socket socket) {
    try {
      String connect = readHead(socket.getInputStream());
      OutputStream out = socket.getOutputStream();
      if (!connect.startsWith("CONNECT ")) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      out.flush();
      SSLSocket secure;
      synchronized (this) {
        secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
      }
      secure.setUseClientMode(false);
      InputStream in = secure.getInputStream();
      String head = readHead(in);
      Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
      byte[] body = in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
      Matcher token = Pattern.compile("(?i)x-access-token: *(\\S+)").matcher(head);
      String reply = respond(head.split(" ")[1], new String(body, StandardCharsets.UTF_8), token.find() ? clientId(token.group(1)) : null);
      byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
      OutputStream secureOut = secure.getOutputStream();
      secureOut.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      secureOut.write(bytes);
      secureOut.flush();
      secure.close();
    } catch (IOException | RuntimeException e) {
      // the request is dropped, as a lost connection would be
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
        // closed already
      }
    }
  }

  private synchronized String respond(String path, String body, String me) {
    Matcher loc = Pattern.compile("\"loc\":\\[([-0-9.E]+),([-0-9.E]+)\\]").matcher(body);
    if (!loc.find()) {
      return "{}";
    }
    double lon = Double.parseDouble(loc.group(1));
    double lat = Double.parseDouble(loc.group(2));
    if (path.endsWith("/api/location")) {
      Matcher ts = Pattern.compile("\"ts\":(\\d+)").matcher(body);
      if (me != null) {
        positions.put(me, new double[] { lon, lat, ts.find() ? Double.parseDouble(ts.group(1)) : System.currentTimeMillis() });
      }
      return "{}";
    }
    Matcher radius = Pattern.compile("\"radius\":(\\d+)").matcher(body);
    double metres = radius.find() ? Double.parseDouble(radius.group(1)) : 0.0;
    boolean partner = path.endsWith("/safety/at");
    StringBuilder objects = new StringBuilder();
    for (Map.Entry<String, double[]> e : (partner ? collars : positions).entrySet()) {
      double[] p = e.getValue();
      double dy = (p[1] - lat) * 111320.0;
      double dx = (p[0] - lon) * 111320.0 * Math.cos(Math.toRadians(lat));
      if (!e.getKey().equals(me) && Math.sqrt(dx * dx + dy * dy) <= metres) {
        objects.append(objects.length() > 0 ? "," : "").append("{\"id\":\"").append(e.getKey()).append("\",\"loc\":[").append(p[0]).append(',')
            .append(p[1]).append("],\"ts\":").append((long) p[2]).append('}');
      }
    }
    return "[{\"type\":\"" + (partner ? "collar" : "people") + "\",\"objects\":[" + objects + "]}]";
  }

  /** The "id" claim of the token (a JWT, whose signature the stand-in does not check). */
  private static String clientId(String token) {
    String[] parts = token.split("\\.");
    String claims = parts.length > 1 ? new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8) : "";
    Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(claims);
    return id.find() ? id.group(1) : null;
  }

  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != -1; ) {
      head.write(c);
      byte[] b = head.toByteArray();
      if (b.length >= 4 && b[b.length - 4] == '\r' && b[b.length - 3] == '\n' && b[b.length - 2] == '\r' && b[b.length - 1] == '\n') {
        break;
      }
    }
    return new String(head.toByteArray(), StandardCharsets.US_ASCII);
  }
}
