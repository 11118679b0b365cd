package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map tile servers (tiles.example, maps.example, karttakuva.maanmittauslaitos.fi
 * and the other tile hosts of MapTileLoader and MapTilePreloader) and for the problem-report and
 * crash-upload servers (www.report-service.example, www.reports.example), for runs on this
 * machine. It serves them all from one local address; the app reaches it when
 * tracker_test_cnf.txt has map_server_ip=&lt;host:port&gt; (tiles) and
 * report_server_ip=&lt;host:port&gt; (reports), see getAddress(), and then sends its requests over
 * plain HTTP with their own paths.
 *
 * A GET of a tile path the app's tile sources make (see isTilePath) is answered with the same
 * small PNG tile (256 x 256, one colour, made here); any other GET gets 404. A POST is accepted
 * with 200 "OK". Each request is kept as "METHOD path?query" with its body (requests(),
 * bodies()).
 */
public final class TileAndReportServerStandIn extends LocalServer {

  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
  private byte[] tile;

  @Override
  public synchronized void start() throws IOException {
    tile = makeTile();
    super.start();
  }

  /** The requests received so far, each as "METHOD path?query". */
  public List<String> requests() {
    synchronized (requests) {
      return new ArrayList<String>(requests);
    }
  }

  /** The bodies of the requests received so far, in the order of requests(). */
  public List<String> bodies() {
    synchronized (bodies) {
      return new ArrayList<String>(bodies);
    }
  }

  @Override
  protected void respond(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String body = read(exchange.getRequestBody());
    synchronized (requests) {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
          + (query != null ? "?" + query : ""));
      bodies.add(body);
    }
    byte[] answer;
    if ("GET".equals(exchange.getRequestMethod())
        && !isTilePath(exchange.getRequestURI().getPath(), query)) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    if ("GET".equals(exchange.getRequestMethod())) {
      exchange.getResponseHeaders().set("Content-Type", "image/png");
      answer = tile;
    } else {
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      answer = "OK".getBytes(StandardCharsets.UTF_8);
    }
    exchange.sendResponseHeaders(200, answer.length);
    OutputStream out = exchange.getResponseBody();
    out.write(answer);
    out.close();
  }

  /**
   * The paths of MapTilePreloader.downloadTile and MapTileLoader's overlays: z/x/y.png (OSM,
   * OutdoorActive), the registry's .../256/z/y/x (WMTS sets and overlays), and a WMTS GetTile
   * query (sea chart, KK and MML WMTS).
   */
  private static boolean isTilePath(String path, String query) {
    return path.matches(".*/\\d+/\\d+/\\d+\\.png")
        || path.matches("/tiles/[^/]+/[^/]+/256/\\d+/\\d+/\\d+")
        || query != null && query.toLowerCase().contains("request=gettile");
  }

  private static byte[] makeTile() throws IOException {
    BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 256; y++) {
      for (int x = 0; x < 256; x++) {
        image.setRGB(x, y, 0xC8E6C9);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }
}
