package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the two hunting services of TargetService, for runs on this machine: Reviiri (the
 * hunting clubs of an account, reached through reviiri_server_ip=&lt;host:port&gt; in
 * tracker_test_cnf.txt) and Oma Riista (hunting areas by id, through
 * omariista_server_ip=&lt;host:port&gt;); see getAddress().
 *
 * It keeps in memory the Reviiri accounts (email, password and their clubs), each club's markers
 * and the Oma Riista areas. POST /reviiri/clubs with the form "email" and "password" answers 200
 * with the account's clubs as JSON ({"clubs":[{"id","name","markers":[{"name","lat","lon",
 * "type"}]}]}), or 401 for an unknown email or a wrong password. GET /omariista/areas/&lt;id&gt;
 * answers 200 with the area as a GeoJSON Feature (extId, areaName, clubName, areaSize and its
 * polygon), or 404 for an id it does not hold. Any other request is answered 404.
 */
public final class HuntingServerStandIn extends LocalServer {

  private final Map<String, String> passwords = new HashMap<String, String>();
  private final Map<String, List<String>> clubsOf = new HashMap<String, List<String>>();
  private final Map<String, List<String>> markers = new LinkedHashMap<String, List<String>>();
  private final Map<String, String> areas = new HashMap<String, String>();

  /** Adds a Reviiri account, member of the clubs named. */
  public synchronized void addReviiriAccount(String email, String password, String... clubs) {
    passwords.put(email, password);
    clubsOf.put(email, new ArrayList<String>(java.util.Arrays.asList(clubs)));
  }

  /** Adds a marker (a hunting stand, a salt lick …) of the club. */
  public synchronized void addMarker(String club, String name, double lat, double lon) {
    if (!markers.containsKey(club)) {
      markers.put(club, new ArrayList<String>());
    }
    markers.get(club).add(String.format(Locale.ROOT, "{\"name\":\"%s\",\"lat\":%f,\"lon\":%f,\"type\":1}", name, lat, lon));
  }

  /** Adds an Oma Riista hunting area: its polygon's corners as {lon, lat} pairs. */
  public synchronized void addArea(String id, String areaName, String clubName, int areaSize, double[][] corners) {
    StringBuilder ring = new StringBuilder();
    for (double[] c : corners) {
      ring.append(String.format(Locale.ROOT, "[%f,%f],", c[0], c[1]));
    }
    ring.append(String.format(Locale.ROOT, "[%f,%f]", corners[0][0], corners[0][1]));
    areas.put(id, "{\"type\":\"Feature\",\"properties\":{\"extId\":\"" + id + "\",\"areaName\":\"" + areaName
        + "\",\"clubName\":\"" + clubName + "\",\"areaSize\":\"" + areaSize + "\"},\"geometry\":{\"type\":\"Polygon\","
        + "\"coordinates\":[[" + ring + "]]}}");
  }

  @Override
  protected synchronized void respond(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Map<String, String> form = parse(read(exchange.getRequestBody()));
    if ("/reviiri/clubs".equals(path)) {
      String email = form.get("email");
      if (email == null || !passwords.containsKey(email) || !passwords.get(email).equals(form.get("password"))) {
        send(exchange, 401, "");
        return;
      }
      StringBuilder clubs = new StringBuilder();
      for (String club : clubsOf.get(email)) {
        List<String> list = markers.containsKey(club) ? markers.get(club) : new ArrayList<String>();
        clubs.append(clubs.length() > 0 ? "," : "").append("{\"id\":\"").append(club.hashCode()).append("\",\"name\":\"")
            .append(club).append("\",\"markers\":[").append(String.join(",", list)).append("]}");
      }
      send(exchange, 200, "{\"clubs\":[" + clubs + "]}");
    } else if (path.startsWith("/omariista/areas/") && areas.containsKey(path.substring(17))) {
      send(exchange, 200, areas.get(path.substring(17)));
    } else {
      send(exchange, 404, "");
    }
  }
}
