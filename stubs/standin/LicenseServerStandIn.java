package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the licence, GDPR, product-list and app-update servers that LicenseService calls
 * (licenses.example, auth.example, store.example, downloads.example), for runs on this machine.
 * It serves them all from one local address; the app reaches it when tracker_test_cnf.txt has
 * license_server_ip=&lt;host:port&gt; (see getAddress()), and then sends its requests over plain
 * HTTP with their own paths.
 *
 * It always refuses: no licence is ever found, activated, extended or granted, a trial is always
 * "already evaluated", a purchase receipt is always invalid, and the product list has the products given to addProduct
 * (an app that sends no registration data is "not registered"). A
 * licence check answers that the licence of the code it is asked about has expired, naming that
 * code's key and no function, which the app treats as no licence. A code reserved for another device (reserve) is answered "reserved" with
 * that device, and its transfer from that device is refused like any activation. The GDPR
 * agreements it is given are kept per registration code with the answers sent to it, and returned
 * as sent. The update query announces the version it is given
 * (announceVersion), and nothing when it has none. It also stands in for the device firmware
 * server (updates.example) that CheckSwVersionTask asks, reached through update_server_ip: the
 * firmware query offers the newest release of its firmware table (addFirmware) for the device's
 * hardware.
 */
public final class LicenseServerStandIn extends LocalServer {

  private static final String LICENSE_PATH = "/api/v1/app/";

  private final Map<Integer, String[]> agreements = new LinkedHashMap<Integer, String[]>();
  private final Map<String, String> permissions = new HashMap<String, String>();
  private final Map<String, String[]> reservations = new HashMap<String, String[]>();
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private String latestVersion;
  private String downloadUrl;
  private final List<String> firmware = new ArrayList<String>();
  private final List<String> products = Collections.synchronizedList(new ArrayList<String>());

  /** Adds an agreement that the GDPR query lists, unanswered until an answer is sent for it. */
  public synchronized void addAgreement(int id, String subject, String description, boolean mandatory) {
    agreements.put(id, new String[] {subject, description, String.valueOf(mandatory)});
  }

  /** The answer sent for an agreement and registration code: "true", "false", or "" when none. */
  public synchronized String getPermission(String regCode, int id) {
    String permission = permissions.get(regCode + "/" + id);
    return permission != null ? permission : "";
  }

  /** Marks the licence code as in use on another device, with its id and description. */
  public synchronized void reserve(String licenseKey, String deviceId, String description) {
    reservations.put(licenseKey, new String[] {deviceId, description});
  }

  /** Makes the update query announce this version and download address. */
  public synchronized void announceVersion(String version, String url) {
    latestVersion = version;
    downloadUrl = url;
  }

  /** Adds a product id to the store's product list. */
  public void addProduct(String id) {
    products.add(id);
  }

  /** Adds a device firmware release ("H:hardware-S:software") to the firmware table. */
  public synchronized void addFirmware(String version) {
    firmware.add(version);
  }

  /** Each request received, as "METHOD path?query body", oldest first. */
  public List<String> getRequests() {
    synchronized (requests) {
      return new ArrayList<String>(requests);
    }
  }

  @Override
  protected void respond(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    String body = read(exchange.getRequestBody());
    requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + " " + body);
    try {
      if (path.startsWith(LICENSE_PATH)) {
        sendJson(exchange, 200, licenseReply(path.substring(LICENSE_PATH.length()), body));
      } else if (path.equalsIgnoreCase("/authorizationserver/api.aspx")) {
        gdprReply(exchange, parseQuery(query));
      } else if (path.startsWith("/googleplay")) {
        // to an app that sends no registration data "not registered"; else the products it holds,
        // or without any "no products available"
        JSONObject request = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        sendJson(exchange, 200, !request.has("data") ? new JSONObject().put("errorCode", "2").toString()
            : products.isEmpty() ? new JSONObject().put("errorCode", "3").toString()
            : new JSONObject().put("errorCode", "0").put("productIds", new JSONArray(products)).toString());
      } else if (path.equals("/update/info.php") || path.equals("/update/info2.php")) {
        updateReply(exchange);
      } else if (path.equalsIgnoreCase("/updatemanager/UpdateManager.aspx")) {
        firmwareReply(exchange, parseQuery(query).get("swver"));
      } else {
        send(exchange, 404, "");
      }
    } catch (JSONException e) {
      send(exchange, 500, "");
    }
  }

  /**
   * The refusal for each licence call, in the form LicenseService parses. Only the expired check
   * names a key, the one of the code the app sent.
   */
  private synchronized String licenseReply(String call, String body) throws JSONException {
    JSONObject reply = new JSONObject();
    JSONObject request = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
    String[] reservedFor = reservations.get(request.optString("licenseKey"));
    if (call.equals("activate-license") && reservedFor != null && !request.has("transferFrom")) {
      JSONObject device = new JSONObject().put("id", reservedFor[0]).put("description", reservedFor[1]);
      reply.put("status", "RESERVED");
      reply.put("activations", new JSONObject().put("devices", new JSONObject().put("list", new JSONArray().put(device))));
    } else if (call.equals("search-license")) {
      reply.put("status", "NOT_FOUND");
      reply.put("licenses", new JSONArray());
    } else if (call.equals("check-license")) {
      reply.put("status", "EXPIRED");
      reply.put("extensionFor", "");
      reply.put("licenseKey", request.optString("licenseKey")); // the expired licence of the code asked about
    } else if (call.equals("activate-license") || call.equals("extend-license")) {
      reply.put("status", "NOT_FOUND");
      reply.put("functions", new JSONArray());
    } else if (call.equals("evaluation-license")) {
      reply.put("status", "ALREADY_EVALUATED");
    } else if (call.equals("play-purchase")) {
      reply.put("status", "INVALID_RECEIPT");
    } else if (call.equals("release-license")) {
      reply.put("status", "NOT_REGISTERED");
    } else {
      reply.put("status", "NOT_FOUND");
    }
    return reply.toString();
  }

  private synchronized void gdprReply(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
    String action = params.get("action");
    String regCode = params.get("regcode");
    if ("getperm".equals(action)) {
      JSONArray list = new JSONArray();
      for (Map.Entry<Integer, String[]> entry : agreements.entrySet()) {
        JSONObject item = new JSONObject();
        item.put("Subject", entry.getValue()[0]);
        item.put("Description", entry.getValue()[1]);
        item.put("ID", entry.getKey().intValue());
        item.put("Mandatory", Boolean.parseBoolean(entry.getValue()[2]));
        item.put("Permission", getPermission(regCode, entry.getKey().intValue()));
        list.put(item);
      }
      sendJson(exchange, 200, list.toString());
    } else if ("setperm".equals(action)) {
      int id;
      try {
        id = Integer.parseInt(params.get("aid"));
      } catch (NumberFormatException e) {
        send(exchange, 400, "");
        return;
      }
      if (!agreements.containsKey(id)) {
        send(exchange, 404, "");
        return;
      }
      permissions.put(regCode + "/" + id, String.valueOf(Boolean.parseBoolean(params.get("permission"))));
      sendJson(exchange, 200, "{}");
    } else {
      send(exchange, 400, "");
    }
  }

  private synchronized void updateReply(HttpExchange exchange) throws IOException {
    if (latestVersion != null) {
      exchange.getResponseHeaders().add("latestVersion", latestVersion);
      if (downloadUrl != null) {
        exchange.getResponseHeaders().add("downloadUrl", downloadUrl);
      }
    }
    send(exchange, 200, "");
  }

  /**
   * The device firmware query: the newest release in the table for the same hardware with a later
   * software part than swver, or "0" when there is none.
   */
  private synchronized void firmwareReply(HttpExchange exchange, String swver) throws IOException {
    String newest = "0";
    int split = swver != null ? swver.indexOf("-S:") : -1;
    for (String release : firmware) {
      if (split > 0 && release.startsWith(swver.substring(0, split + 3))
          && release.compareTo(newest.equals("0") ? swver : newest) > 0) {
        newest = release;
      }
    }
    exchange.getResponseHeaders().add("X-Tra-UPkgNewSwVer", newest);
    send(exchange, 200, "");
  }

  private static Map<String, String> parseQuery(String query) {
    Map<String, String> params = new HashMap<String, String>();
    if (query == null) {
      return params;
    }
    for (String pair : query.split("&")) {
      int split = pair.indexOf('=');
      try {
        if (split > 0) {
          params.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"),
              URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
        } else if (pair.length() > 0) {
          params.put(URLDecoder.decode(pair, "UTF-8"), "");
        }
      } catch (IOException e) {
        // a pair that does not decode is left out
      }
    }
    return params;
  }

  private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
    exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
    send(exchange, status, json);
  }
}
