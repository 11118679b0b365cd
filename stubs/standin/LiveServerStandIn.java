package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the live server that LiveService calls (serveruri, groupservuri and
 * observationservuri on one address), for runs on this machine. The app reaches it when
 * tracker_test_cnf.txt has live_server_ip=&lt;host:port&gt; (see getAddress()); every request is
 * GET or POST {uri}?action=&lt;verb&gt;&amp;… with the header JWT, and every reply is 200 with
 * "key=value" lines (or the list text the app parses), 409 with "errorcode=N", or 401 without a
 * valid token.
 *
 * It keeps its data in memory: accounts (publishname, password, device id), the tokens login issued
 * (logout revokes them; subscribe answers each subscribed account's live data, with status 200 and
 * core true while the account has a realtime session), groups with their
 * members and invitations (an invited account joins without the password), the messages sent and
 * the observation books with their forms, observations and shares, the rescue points, and the
 * operators of the access point list (operators.xml, by the country code asked for, each with its country and id;
 * register and setuserdata answer the access point command, iapcmd, of the operator their iap names).
 * It serves login, logout, subscribe, creategroup, join, deletegroup, getmemberships,
 * getgroupdata, sendmessage, getbooks and getbook, regcheckbyimei and regcheck (registration and share name
 * checks; these and getusername need no login), getusername (the share name registered with a phone
 * number, or with the own phone's product code, then with its ownpasswd), deregister (removes an
 * account; -6 a wrong password, -5 no such device), and the accounts' user data: getuserdata (by share name and
 * owner or viewer password, or by IMEI; refused with 3021, -5 or -6), registerbyimei (a device the maker put on the server gets
 * its share name), register (a new account: the own phone, or a device by its phone number) and
 * setuserdata (a newownpasswd becomes the account's password); senddevice and
 * sharetarget (a device or a target handed to accounts, or a target to a group, and unsharetarget; receivers with no account come back as
 * "failed") and removedevicefrom (the receiver's answer to a handed device); getbeebersets at the
 * resources path (the beeper sound sets, see addBeeberSet); also sendlocation (the
 * account's last position, which getlatestlocations answers by device id), synctargets (the account's targets as GeoJSON features, see
 * addTarget), regtoken (the push token), and subscribe/setsubscribe at the group path (group
 * subscriptions), and the operators' SIM balance (getsimbalance) and top-up (activatesim, with
 * a voucher given to addVoucher, usable once); the books' getformlist, getform, submitbook,
 * submitform, getsubmittals, deletesubmittal, clstrp (rescue points within dis metres), sharebook
 * and deletebook (books and observations get ids counted up, never given twice; unknown receivers,
 * books and ids and empty names are refused with the error codes the app reads); relay, sendsms,
 * starttracking and stoptracking (see getRelays; tracking answers the device online, core, while
 * it has a realtime session); askverificationcode and verifyphonenumber (a 5-digit code per phone number,
 * checked on verify; login then answers phonenumberverified for the phone number it names or the
 * account registered); the group verbs invite, adddevice, addadmin, removeadmin, removedevice,
 * editgroup and removeinvitation (see manageGroup); any other verb is answered 404.
 *
 * Its realtime half listens for UDP on the same port number: an account's "accountId|HELLO|deviceId"
 * (after login) opens its session at the datagram's address, "accountId|BYE" ends it (also after
 * the logout). Each
 * position a client sends (sendlocation, or sendLocation for another client) goes as a TTP
 * position line to every session subscribed to that device, and subscribe answers the device's
 * last such line; synctrailraw (the history service, to the device's password) those within its window.
 */
public final class LiveServerStandIn extends LocalServer {

  private final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
  private final Map<String, Integer> tokens = new HashMap<String, Integer>();
  private final Map<String, String[]> groups = new LinkedHashMap<String, String[]>();
  /** Groups made so far: a group's number, never given again after it is deleted. */
  private int groupsMade;
  private final Map<String, List<Integer>> members = new HashMap<String, List<Integer>>();
  /** The user data of the accounts by publishname, and of the devices not yet registered by IMEI. */
  private final Map<String, Map<String, String>> userData = new HashMap<String, Map<String, String>>();
  private final Map<String, Map<String, String>> unregistered = new HashMap<String, Map<String, String>>();
  private final List<String[]> books = new ArrayList<String[]>();
  private final Map<String, String[]> forms = new LinkedHashMap<String, String[]>();
  private final List<Map<String, String>> submittals = new ArrayList<Map<String, String>>();
  private final List<double[]> rescuePoints = new ArrayList<double[]>();
  private final List<String[]> operators = new ArrayList<String[]>();
  /** The last book and observation ids given; a deleted one is not given again. */
  private int lastBookId = 499;
  private int lastSubmittalId = 0;
  private final List<String> shares = Collections.synchronizedList(new ArrayList<String>());
  private final java.util.Set<String> invitations = new java.util.HashSet<String>();
  /** The admins of the groups, as "groupName>deviceId" (the creator, and those addadmin names). */
  private final java.util.Set<String> admins = new java.util.HashSet<String>();
  private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private final List<String> handovers = Collections.synchronizedList(new ArrayList<String>());
  /** The beeper sound sets of the resources service, as getbeebersets lists them. */
  private final List<String> beeberSets = new ArrayList<String>();
  private final Map<String, Map<Integer, String>> targets = new HashMap<String, Map<Integer, String>>();
  /** When each target was last stored (ms), and the last target id given. */
  private final Map<Integer, Long> targetTimes = new HashMap<Integer, Long>();
  private int lastTargetId = 0;
  /** The target id given to each temporary id an app sent, as "deviceId>tempId". */
  private final Map<String, Integer> tempIds = new HashMap<String, Integer>();
  private final Map<Integer, String> positions = new HashMap<Integer, String>();
  private final Map<Integer, String> pushTokens = new HashMap<Integer, String>();
  private final java.util.Set<String> groupSubscriptions = new java.util.HashSet<String>();
  private final Map<String, Double> simBalances = new HashMap<String, Double>();
  private final Map<String, Double> vouchers = new HashMap<String, Double>();
  private final List<String> relays = Collections.synchronizedList(new ArrayList<String>());
  /**
   * The realtime half: the address of each account's UDP session (from its HELLO), the accounts
   * subscribed to each device, and each device's last position as the line the app reads.
   */
  private final Map<Integer, java.net.SocketAddress> sessions = new HashMap<Integer, java.net.SocketAddress>();
  private final Map<Integer, java.util.Set<Integer>> subscribers = new HashMap<Integer, java.util.Set<Integer>>();
  private final Map<Integer, String> positionLines = new HashMap<Integer, String>();
  /** Every position line of each device by its time (epoch seconds), which synctrailraw answers. */
  private final Map<Integer, java.util.TreeMap<Long, String>> trails = new HashMap<Integer, java.util.TreeMap<Long, String>>();
  /** "device>account": the accounts given a device's owner password (getuserdata). */
  private final java.util.Set<String> holders = new java.util.HashSet<String>();
  private DatagramSocket realtime;
  /** The verification code issued to each phone number, and the numbers verified. */
  private final Map<String, String> verificationCodes = new HashMap<String, String>();
  private final java.util.Set<String> verifiedPhones = new java.util.HashSet<String>();
  private int nextDeviceId = 1000;
  private int nextToken = 1;

  /** Registers an account, as the register verb would; returns its device id. */
  public synchronized int addAccount(String publishname, String password) {
    int deviceId = nextDeviceId++;
    accounts.put(publishname, new String[] { password, String.valueOf(deviceId) });
    return deviceId;
  }

  /**
   * Puts a tracking device on the server, as its maker does; registerbyimei gives it a share name,
   * or publishname (when not null) has it registered already, with the owner password password.
   */
  public synchronized void addDevice(String imei, String productname, String publishname, String password) {
    Map<String, String> device = new LinkedHashMap<String, String>();
    device.put("imei", imei);
    device.put("productname", productname);
    device.put("devicetype", "TD");
    unregistered.put(imei, device);
    if (publishname != null) {
      register(imei, publishname, publishname, password);
    }
  }

  private Map<String, String> register(String imei, String publishname, String displayname, String password) {
    Map<String, String> device = unregistered.remove(imei);
    if (device == null) {
      return null;
    }
    addAccount(publishname, password);
    Map<String, String> data = getUserData(publishname);
    data.putAll(device);
    data.put("displayname", displayname);
    data.put("regstatus", "1");
    return data;
  }

  /** True while the account publishname is on the server (deregister removes it). */
  public synchronized boolean hasAccount(String publishname) {
    return accounts.containsKey(publishname);
  }

  /** The user data of the account publishname (created with its device id on first use). */
  public synchronized Map<String, String> getUserData(String publishname) {
    Map<String, String> data = userData.get(publishname);
    if (data == null) {
      data = new LinkedHashMap<String, String>();
      data.put("deviceid", accounts.get(publishname)[1]);
      data.put("publishname", publishname);
      data.put("ownpasswd", accounts.get(publishname)[0]);
      userData.put(publishname, data);
    }
    return data;
  }

  /** Adds a group with no members yet, as creategroup would. */
  public synchronized void addGroup(String name, String password, String displayName) {
    groups.put(name, new String[] { password, displayName, String.valueOf(++groupsMade) });
    members.put(name, new ArrayList<Integer>());
  }

  /** Makes the account publishname a member of the group, as join would. */
  public synchronized void addMember(String groupName, String publishname) {
    members.get(groupName).add(Integer.valueOf(accounts.get(publishname)[1]));
  }

  /** Takes the account publishname out of the group, as removedevice from its own client would. */
  public synchronized void leaveGroup(String groupName, String publishname) {
    members.get(groupName).remove(Integer.valueOf(accounts.get(publishname)[1]));
  }

  /** Invites the account publishname to the group, as the invite verb would. */
  public synchronized void invite(String groupName, String publishname) {
    invitations.add(groupName + ">" + publishname);
  }

  /** True while the account publishname is invited to the group. */
  public synchronized boolean hasInvitation(String groupName, String publishname) {
    return invitations.contains(groupName + ">" + publishname);
  }

  /** The group's password and display name, or null when there is no such group. */
  public synchronized String[] getGroup(String name) {
    return groups.containsKey(name) ? groups.get(name).clone() : null;
  }

  /** Adds an observation book owned by the account publishname, kept with the form of its id. */
  public synchronized void addBook(String publishname, int bookId, String name) {
    books.add(new String[] { publishname, String.valueOf(bookId), name, String.valueOf(bookId) });
  }

  /** Stores a marker target of the account, as the app's own sync would. */
  public synchronized void addTarget(String publishname, int targetId, String name, double lat, double lon) {
    if (!targets.containsKey(publishname)) {
      targets.put(publishname, new LinkedHashMap<Integer, String>());
    }
    targets.get(publishname).put(targetId, "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + lon + "," + lat
        + ",0]},\"properties\":{\"name\":\"" + name + "\",\"targetId\":\"" + targetId + "\",\"ownerId\":\"" + accounts.get(publishname)[1] + "\"}}");
    targetTimes.put(targetId, System.currentTimeMillis());
    lastTargetId = Math.max(lastTargetId, targetId);
  }

  /** The number of targets the account holds. */
  public synchronized int countTargets(String publishname) {
    return targets.containsKey(publishname) ? targets.get(publishname).size() : 0;
  }

  /** Deletes a target of the account, as another device of the account would. */
  public synchronized void removeTarget(String publishname, int targetId) {
    targets.get(publishname).remove(targetId);
  }

  /** The last position the device sent, as "lat,lon", or null. */
  public synchronized String getPosition(int deviceId) {
    return positions.get(deviceId);
  }

  /** The push token the device registered, or null. */
  public synchronized String getPushToken(int deviceId) {
    return pushTokens.get(deviceId);
  }

  /** True when the account subscribed to the group's members. */
  public synchronized boolean isGroupSubscribed(String groupName, String publishname) {
    return groupSubscriptions.contains(groupName + ">" + publishname);
  }

  /** Gives the operator's SIM with this phone number a balance (in euros). */
  public synchronized void addSim(String phone, double balance) {
    simBalances.put(phone, balance);
  }

  /** Adds an operator's internet access point to the list of its mobile country code (the country named country); its id is counted up. */
  public synchronized void addOperator(String countryCode, String country, String name, String apn) {
    operators.add(new String[] {countryCode, name, apn, String.valueOf(operators.size() + 1), country});
  }

  /** Adds a top-up voucher worth value euros. */
  public synchronized void addVoucher(String pin, double value) {
    vouchers.put(pin, value);
  }

  /** Adds an observation form (its XML), as the form service would hold it. */
  public synchronized void addForm(int formId, String name, String xml) {
    forms.put(String.valueOf(formId), new String[] { name, xml });
  }

  /** Adds an observation at "lat,lon" to the book, as submitform would. */
  public synchronized void addSubmittal(int bookId, String coordinates) {
    Map<String, String> s = new LinkedHashMap<String, String>();
    s.put("submittalid", String.valueOf(++lastSubmittalId));
    s.put("bookid", String.valueOf(bookId));
    s.put("coordinates", coordinates);
    submittals.add(s);
  }

  /** Adds a rescue point that clstrp answers when it lies within the asked distance. */
  public synchronized void addRescuePoint(double lat, double lon) {
    rescuePoints.add(new double[] { lat, lon });
  }

  /** Books shared, as "bookId>publishname". */
  public List<String> getShares() {
    return new ArrayList<String>(shares);
  }

  /** The observations of the book, each as its fields. */
  public synchronized List<Map<String, String>> getSubmittals(int bookId) {
    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    for (Map<String, String> s : submittals) {
      if (String.valueOf(bookId).equals(s.get("bookid"))) {
        list.add(s);
      }
    }
    return list;
  }

  /** Requests received, as "verb query" in arrival order. */
  public List<String> getRequests() {
    return new ArrayList<String>(requests);
  }

  /** Messages sent, as "fromDeviceId>devices|groups|text". */
  public List<String> getMessages() {
    return new ArrayList<String>(messages);
  }

  /** Adds a beeper sound set (one line of "running time;delay;priority;…;notes"). */
  public synchronized void addBeeberSet(String set) {
    beeberSets.add(set);
  }

  /** Devices and targets handed over, as "verb from>to:deviceid or target sync id". */
  public List<String> getHandovers() {
    return new ArrayList<String>(handovers);
  }

  /**
   * Texts relayed for a device account, as "verb sendto=N name:text": relay with sendto 2 a command
   * for the device, with sendto 1 a device SMS a phone passed on; sendsms a command the server
   * sends the device as SMS.
   */
  public List<String> getRelays() {
    return new ArrayList<String>(relays);
  }

  /** The members' device ids of a group, or null when there is no such group. */
  public synchronized List<Integer> getMembers(String groupName) {
    List<Integer> list = members.get(groupName);
    return list == null ? null : new ArrayList<Integer>(list);
  }

  @Override
  protected synchronized void respond(HttpExchange exchange) throws IOException {
    String rawQuery = exchange.getRequestURI().getRawQuery();
    Map<String, String> q = parse(rawQuery);
    String body = read(exchange.getRequestBody());
    String verb = q.get("action");
    requests.add(verb + " " + rawQuery + (body.length() > 0 ? " " + body : ""));
    if ("login".equals(verb)) {
      login(exchange, q);
      return;
    }
    if (verifyPhone(exchange, verb, q)) {
      // a phone number is verified before its first login
      return;
    }
    if (exchange.getRequestURI().getPath().endsWith("operators.xml")) {
      StringBuilder xml = new StringBuilder("<Operators>");
      for (String[] o : operators) {
        if (o[0].equals(q.get("countrycode"))) {
          xml.append("<Operator type=\"INTERNET\"><country>").append(o[4]).append("</country><name>").append(o[1]).append("</name><APN>").append(o[2])
              .append("</APN><CountryCode>").append(o[0]).append("</CountryCode><ID>").append(o[3]).append("</ID></Operator>");
        }
      }
      send(exchange, 200, xml.append("</Operators>").toString());
      return;
    }
    if ("synctrailraw".equals(verb)) {
      // the history service: the device's password, not a login, lets its positions out
      syncTrail(exchange, q);
      return;
    }
    String token = exchange.getRequestHeaders().getFirst("JWT");
    Integer me = token == null ? null : tokens.get(token);
    if (me == null && !"register".equals(verb) && !"getusername".equals(verb) && !verb.startsWith("regcheck")) {
      // registering a new account, the own phone's or a device's, and the checks before it need no login
      send(exchange, 401, "");
      return;
    }
    StringBuilder out = new StringBuilder();
    if ("logout".equals(verb)) {
      tokens.remove(token);
    } else if (exchange.getRequestURI().getPath().contains("Groups") && verb.endsWith("subscribe")) {
      if ("subscribe".equals(verb) || Boolean.parseBoolean(q.get("groupssubsstate"))) {
        groupSubscriptions.add(q.get("name") + ">" + nameOf(me));
      } else {
        groupSubscriptions.remove(q.get("name") + ">" + nameOf(me));
      }
      out.append(memberships(me, q.get("name")));
    } else if ("sendlocation".equals(verb)) {
      positions.put(me, q.get("lat") + "," + q.get("lon"));
      sendToSubscribers(me, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), q.get("time"));
    } else if ("regtoken".equals(verb)) {
      pushTokens.put(me, q.get("token"));
    } else if ("synctargets".equals(verb)) {
      try {
        out.append(syncTargets(me, q, body));
      } catch (org.json.JSONException e) {
        // a body that is no feature collection
        send(exchange, 400, "");
        return;
      }
    } else if ("subscribe".equals(verb)) {
      for (String user : q.get("users").split("\\|")) {
        String[] nameAndId = user.split(",");
        String[] account = accounts.get(nameAndId[0]);
        if (account == null || nameAndId.length < 2 || !account[1].equals(nameAndId[1].trim())) {
          send(exchange, 409, "errorcode=-6\n");
          return;
        }
        out.append("deviceid=").append(account[1]).append("\npublishname=").append(nameAndId[0]).append("\nuniq=").append(me).append('-').append(account[1]).append('\n');
        // each user subscribed (200); the device is online (core) while its account has a realtime session
        out.append("status=200\ncore=").append(sessions.containsKey(Integer.valueOf(account[1]))).append('\n');
        out.append(subscribe(me, Integer.parseInt(account[1])));
      }
    } else if ("unsubscribe".equals(verb) && q.get("deviceid") != null) {
      // the account gets the device's positions no more
      subscribers.getOrDefault(Integer.valueOf(q.get("deviceid")), new java.util.HashSet<Integer>()).remove(me);
    } else if ("creategroup".equals(verb)) {
      if (groups.containsKey(q.get("name"))) {
        // 40: the share name is taken (AddGroupActivity offers the suggested one)
        send(exchange, 409, "errorcode=40\nsuggestedname=" + q.get("name") + "1\n");
        return;
      }
      groups.put(q.get("name"), new String[] { q.get("password"), q.get("displayname"), String.valueOf(++groupsMade) });
      members.put(q.get("name"), new ArrayList<Integer>(Collections.singletonList(me)));
      admins.add(q.get("name") + ">" + me);
      out.append(memberships(me));
    } else if ("join".equals(verb)) {
      String[] group = groups.get(q.get("name"));
      boolean invited = q.get("password") == null && invitations.remove(q.get("name") + ">" + nameOf(me));
      if (group == null || !(invited || group[0].equals(q.get("password")))) {
        // 4042 no such group, 4001 a wrong password, 5000 no invitation
        send(exchange, 409, "errorcode=" + (group == null ? 4042 : q.get("password") != null ? 4001 : 5000) + "\n");
        return;
      }
      if (!members.get(q.get("name")).contains(me)) {
        members.get(q.get("name")).add(me);
      }
      out.append(memberships(me));
    } else if ("deletegroup".equals(verb)) {
      if (!groups.containsKey(q.get("name")) || !members.get(q.get("name")).contains(me)) {
        send(exchange, 409, "errorcode=" + (groups.containsKey(q.get("name")) ? 5000 : 4042) + "\n");
        return;
      }
      groups.remove(q.get("name"));
      members.remove(q.get("name"));
    } else if (java.util.Arrays.asList("invite", "adddevice", "addadmin", "removeadmin", "removedevice", "editgroup", "removeinvitation").contains(verb)) {
      int error = manageGroup(verb, q, me, out);
      if (error != 0) {
        send(exchange, 409, "errorcode=" + error + "\n");
        return;
      }
    } else if ("getmemberships".equals(verb) || "getgroupdata".equals(verb)) {
      out.append(memberships(me));
    } else if ("sendmessage".equals(verb)) {
      // one receiver a request: an account's publish name or a group's name
      if (!orEmpty(q.get("devices")).isEmpty() && !accounts.containsKey(q.get("devices"))
          || !orEmpty(q.get("groups")).isEmpty() && !groups.containsKey(q.get("groups"))) {
        send(exchange, 409, "errorcode=" + (orEmpty(q.get("groups")).isEmpty() ? -5 : 4042) + "\n");
        return;
      }
      messages.add(me + ">" + orEmpty(q.get("devices")) + "|" + orEmpty(q.get("groups")) + "|" + q.get("message"));
      out.append("msgid=").append(messages.size()).append('\n');
    } else if ("getbooks".equals(verb) || "getbook".equals(verb)) {
      // getbook: the one book's row, its columns the book's details
      out.append("taskid,recordertaskid,name\n");
      String myName = nameOf(me);
      for (String[] book : books) {
        if (book[0].equals(myName) && (q.get("bookid") == null || book[1].equals(q.get("bookid")))) {
          out.append(book[1]).append(',').append(book[3]).append(',').append(book[2]).append('\n');
        }
      }
    } else if ("getpermissions".equals(verb)) {
      // per account: id, the MD5 of its owner and of its viewer password (the app compares them with
      // the passwords it holds), shown on the map unless the account stopped sharing (allowobserving)
      for (String id : orEmpty(q.get("ids")).split(",")) {
        String name = id.matches("\\d+") ? nameOf(Integer.parseInt(id)) : null;
        if (name != null) {
          String sharing = getUserData(name).get("allowobserving");
          out.append(id).append(',').append(md5(getUserData(name).get("ownpasswd"))).append(',')
              .append(md5(getUserData(name).get("obspasswd"))).append(',').append(!"false".equals(sharing) && !"0".equals(sharing)).append('\n');
        }
      }
    } else if ("getuserdata".equals(verb)) {
      String name = q.get("publishname");
      for (Map.Entry<String, Map<String, String>> e : userData.entrySet()) {
        if (q.get("imei") != null && q.get("imei").equals(e.getValue().get("imei"))) {
          name = e.getKey();
        }
      }
      String[] account = name == null ? null : accounts.get(name);
      // a viewer password, under obspasswd or ownpasswd, gets the user data without the owner's password
      String viewer = q.get("obspasswd") != null ? q.get("obspasswd") : q.get("ownpasswd");
      boolean asViewer = account != null && q.get("imei") == null && !account[0].equals(q.get("ownpasswd"));
      if (account == null || asViewer && (viewer == null || !viewer.equals(getUserData(name).get("obspasswd")))) {
        send(exchange, 409, "errorcode=" + userDataError(q, account) + "\n");
        return;
      }
      Map<String, String> data = new LinkedHashMap<String, String>(getUserData(name));
      if (asViewer) {
        data.remove("ownpasswd");
      } else {
        // the account was given the owner password: it holds the device
        holders.add(name + ">" + me);
      }
      out.append(lines(data));
    } else if ("getusername".equals(verb)) {
      out.append(userName(q.get("phonenumber"), q.get("productcode")));
    } else if ("deregister".equals(verb)) {
      int error = deregister(q);
      if (error != 0) {
        send(exchange, 409, "errorcode=" + error + "\n");
        return;
      }
    } else if ("regcheckbyimei".equals(verb)) {
      // regstatus 1: on the server, not registered yet; 2: registered already; 0: not known
      String key = q.get("imei") != null ? q.get("imei") : q.get("phonenumber");
      int status = unregistered.containsKey(key) ? 1 : 0;
      for (Map<String, String> data : userData.values()) {
        if (key != null && (key.equals(data.get("imei")) || key.equals(data.get("phonenumber")))) {
          status = 2;
          out.append("deviceid=").append(data.get("deviceid")).append('\n');
        }
      }
      out.append("regstatus=").append(status).append('\n');
    } else if ("regcheck".equals(verb)) {
      // the share name asked for, or the first free one after it
      String name = orEmpty(q.get("publishname")).toLowerCase(java.util.Locale.ROOT);
      String free = name;
      for (int n = 1; accounts.containsKey(free); n++) {
        free = name + n;
      }
      out.append("suggestedname=").append(free).append('\n');
    } else if ("registerbyimei".equals(verb) || "register".equals(verb)) {
      if (accounts.containsKey(q.get("publishname"))) {
        send(exchange, 409, "errorcode=40\nsuggestedname=" + q.get("publishname") + "1\npublishname=" + q.get("publishname") + "\n");
        return;
      }
      if ("register".equals(verb)) {
        // an account for the own phone or a device by its phone number, with what the request gives
        Map<String, String> device = new LinkedHashMap<String, String>(q);
        device.remove("action");
        device.remove("deviceid");
        device.put("allowobserving", "1");
        unregistered.put(q.get("phonenumber"), device);
        q.put("imei", q.get("phonenumber"));
      }
      String password = q.get("ownpasswd") != null ? q.get("ownpasswd") : "pw" + nextDeviceId;
      Map<String, String> data = register(q.get("imei"), q.get("publishname"), q.get("displayname"), password);
      if (data == null) {
        send(exchange, 409, "errorcode=-6\n");
        return;
      }
      out.append(lines(data)).append(iapCommand(q.get("iap")));
    } else if ("setuserdata".equals(verb)) {
      String name = q.get("publishname");
      if (!accounts.containsKey(name) || !(name.equals(nameOf(me)) || accounts.get(name)[0].equals(q.get("ownpasswd")))) {
        send(exchange, 409, "errorcode=-13\n");
        return;
      }
      Map<String, String> data = getUserData(name);
      for (Map.Entry<String, String> e : q.entrySet()) {
        if (!"action".equals(e.getKey()) && !"deviceid".equals(e.getKey())) {
          data.put(e.getKey(), e.getValue());
        }
      }
      // a new owner password is the account's password from now on
      if (data.containsKey("newownpasswd")) {
        accounts.get(name)[0] = data.remove("newownpasswd");
        data.put("ownpasswd", accounts.get(name)[0]);
      }
      out.append(lines(data)).append(iapCommand(q.get("iap")));
    } else if ("sharetarget".equals(verb) && shareRefusal(me, q) != 0) {
      send(exchange, 409, "errorcode=" + shareRefusal(me, q) + "\n");
      return;
    } else if (verb.endsWith("sharetarget") && groups.containsKey(q.get("name"))) {
      for (String id : orEmpty(q.get("targetsyncid")).split(",")) {
        try {
          shareWithGroup(nameOf(me), q.get("name"), Integer.valueOf(id), "sharetarget".equals(verb));
        } catch (org.json.JSONException e) {
          send(exchange, 400, "");
          return;
        }
      }
    } else if ("senddevice".equals(verb) || "sharetarget".equals(verb)) {
      // senddevice names receivers as "deviceid|core", sharetarget by publish name
      boolean device = "senddevice".equals(verb);
      StringBuilder failed = new StringBuilder();
      for (String to : orEmpty(q.get("sendtosharename")).split(",")) {
        String name = device ? nameOf(Integer.parseInt(to.split("\\|")[0].trim())) : (accounts.containsKey(to) ? to : null);
        if (name == null) {
          failed.append(failed.length() > 0 ? "," : "").append(to);
        } else {
          // each target of the list shared on its own
          for (String id : orEmpty(q.get(device ? "deviceid" : "targetsyncid")).split(",")) {
            handovers.add(verb + " " + nameOf(me) + ">" + name + ":" + id);
          }
        }
      }
      if (failed.length() > 0) {
        out.append("failed=").append(failed).append('\n');
      }
    } else if ("getlatestlocations".equals(verb)) {
      // the last position line of each device asked for that has one
      for (String id : orEmpty(q.get("ids")).split(",")) {
        String line = id.matches("\\d+") ? positionLines.get(Integer.valueOf(id)) : null;
        out.append(line != null ? line + "\n" : "");
      }
    } else if ("getbeebersets".equals(verb)) {
      for (String set : beeberSets) {
        out.append(set).append('\n');
      }
    } else if ("removedevicefrom".equals(verb)) {
      // the receiver has answered the device handed to it
      handovers.removeIf(h -> h.startsWith("senddevice ") && h.endsWith(">" + nameOf(me) + ":" + q.get("deviceid")));
    } else if ("getsimbalance".equals(verb) || "activatesim".equals(verb)) {
      Double balance = simBalances.get(q.get("phone"));
      Double value = "activatesim".equals(verb) ? vouchers.remove(orEmpty(q.get("activationcode"))) : Double.valueOf(0);
      if (balance == null || value == null) {
        out.append("<error><type>error</type><text>").append(balance == null ? "Requested card not found" : "Invalid pin").append("</text></error>");
      } else {
        simBalances.put(q.get("phone"), balance + value);
        out.append(String.format(java.util.Locale.ROOT, "<account><onum>%s</onum><status>OK</status><balance>%.2f</balance><curr>EUR</curr></account>", q.get("phone"), balance + value));
      }
    } else if ("getformlist".equals(verb)) {
      for (Map.Entry<String, String[]> e : forms.entrySet()) {
        out.append(e.getKey()).append(";1;").append(e.getValue()[0]).append('\n');
      }
    } else if ("getform".equals(verb) && forms.containsKey(q.get("formid"))) {
      out.append(forms.get(q.get("formid"))[1]);
    } else if (("submitbook".equals(verb) || "submitform".equals(verb) && parse(body).containsKey("name")) && orEmpty(parse(body).get("name")).trim().isEmpty()) {
      // a book without a name, or an observation whose form's name is left empty: invalid form data
      send(exchange, 409, "errorcode=3\n");
      return;
    } else if ("submitbook".equals(verb)) {
      // the form the book was made with comes as "quantity" (AddBookActivity)
      books.add(new String[] { nameOf(me), String.valueOf(++lastBookId), parse(body).get("name"), parse(body).get("quantity") });
    } else if ("submitform".equals(verb)) {
      Map<String, String> s = parse(body);
      s.put("submittalid", String.valueOf(++lastSubmittalId));
      submittals.add(s);
      out.append("submittalid=").append(lastSubmittalId).append('\n');
    } else if ("getsubmittals".equals(verb)) {
      List<String> keys = new ArrayList<String>();
      List<Map<String, String>> list = getSubmittals(Integer.parseInt(q.get("bookid")));
      for (Map<String, String> s : list) {
        for (String k : s.keySet()) {
          if (!keys.contains(k)) {
            keys.add(k);
          }
        }
      }
      out.append(String.join(",", keys)).append('\n');
      for (Map<String, String> s : list) {
        for (int i = 0; i < keys.size(); i++) {
          out.append(i > 0 ? "," : "").append('"').append(orEmpty(s.get(keys.get(i)))).append('"');
        }
        out.append('\n');
      }
    } else if ("deletesubmittal".equals(verb)) {
      if (!submittals.removeIf(s -> s.get("submittalid").equals(q.get("submittalid")))) {
        send(exchange, 409, "errorcode=5\n");
        return;
      }
    } else if ("clstrp".equals(verb)) {
      out.append("id,coordinates\n");
      double lat = Double.parseDouble(q.get("lat"));
      double lon = Double.parseDouble(q.get("lon"));
      for (double[] p : rescuePoints) {
        double dy = (p[0] - lat) * 111320.0;
        double dx = (p[1] - lon) * 111320.0 * Math.cos(Math.toRadians(lat));
        if (Math.sqrt(dx * dx + dy * dy) <= Double.parseDouble(q.get("dis"))) {
          out.append('"').append(rescuePoints.indexOf(p) + 1).append("\",\"").append(p[0]).append(',').append(p[1]).append("\"\n");
        }
      }
    } else if ("sharebook".equals(verb)) {
      // 4002: no account of that share name; 64: no such book of the account
      if (!accounts.containsKey(q.get("publishname")) || !books.stream().anyMatch(b -> b[1].equals(q.get("bookid")) && b[0].equals(nameOf(me)))) {
        send(exchange, 409, "errorcode=" + (accounts.containsKey(q.get("publishname")) ? 64 : 4002) + "\n");
        return;
      }
      shares.add(q.get("bookid") + ">" + q.get("publishname"));
    } else if ("deletebook".equals(verb)) {
      if (!books.removeIf(b -> b[1].equals(q.get("bookid")) && b[0].equals(nameOf(me)))) {
        send(exchange, 409, "errorcode=64\n");
        return;
      }
    } else if ("relay".equals(verb) || "sendsms".equals(verb) || verb.endsWith("tracking")) {
      if (!relay(verb, q)) {
        send(exchange, 409, "errorcode=-13\n");
        return;
      }
      // a tracking command reaches the device while it has a realtime session (core)
      out.append(verb.endsWith("tracking") ? "core=" + sessions.containsKey(Integer.valueOf(q.get("deviceid"))) + "\n" : "");
    } else {
      send(exchange, 404, "");
      return;
    }
    send(exchange, 200, out.toString());
  }

  /**
   * The group verbs a member sends for the group "name" (4042 no such group, 5000 the sender is no
   * member): invite (the accounts of the comma-separated "publishname"s, unknown ones answered as
   * "failed"), adddevice and removedevice (the device account "publishname" with its owner
   * password, or without one a device the sender was given the owner password of, a member an admin removes, or the sender itself leaving), addadmin and removeadmin (a member), editgroup (a new
   * password or display name) and removeinvitation (the sender's own invitation). 4002 an unknown name, 4001 a wrong password,
   * 4041 not a member (or not an admin), 4091 a member already, 4043 no such invitation.
   */
  private int manageGroup(String verb, Map<String, String> q, int me, StringBuilder out) {
    String name = q.get("name");
    String who = orEmpty(q.get("publishname"));
    String[] group = groups.get(name);
    if (group == null) {
      return 4042;
    }
    if ("removeinvitation".equals(verb)) {
      // the invitee, no member yet, declines its own invitation
      return invitations.remove(name + ">" + nameOf(me)) ? 0 : 4043;
    }
    List<Integer> list = members.get(name);
    if (!list.contains(me)) {
      return 5000;
    }
    if ("editgroup".equals(verb)) {
      group[0] = q.get("password") != null ? q.get("password") : group[0];
      group[1] = q.get("displayname") != null ? q.get("displayname") : group[1];
      return 0;
    }
    if ("invite".equals(verb)) {
      StringBuilder failed = new StringBuilder();
      for (String to : who.split(",")) {
        if (accounts.containsKey(to)) {
          invitations.add(name + ">" + to);
        } else {
          failed.append(failed.length() > 0 ? "," : "").append(to);
        }
      }
      out.append(failed.length() > 0 ? "failed=" + failed + "\n" : "");
      return 0;
    }
    String[] account = accounts.get(who);
    if (account == null) {
      return 4002;
    }
    Integer device = Integer.valueOf(account[1]);
    if ("adddevice".equals(verb) || "removedevice".equals(verb) && device != me) {
      // a device the sender holds is added, and a member removed by an admin, without its password
      if (!account[0].equals(q.get("password")) && !(q.get("password") == null && ("adddevice".equals(verb) ? holders.contains(who + ">" + me) : admins.contains(name + ">" + me)))) {
        return 4001;
      }
    }
    if ("adddevice".equals(verb)) {
      if (list.contains(device)) {
        return 4091;
      }
      list.add(device);
      out.append(taskRow(name, group[2], device));
      return 0;
    }
    if (!list.contains(device) || "removeadmin".equals(verb) && !admins.contains(name + ">" + device)) {
      return 4041;
    }
    if ("removedevice".equals(verb)) {
      list.remove(device);
      admins.remove(name + ">" + device);
    } else if ("addadmin".equals(verb)) {
      admins.add(name + ">" + device);
    } else {
      admins.remove(name + ">" + device);
    }
    return 0;
  }

  /**
   * synctargets: the features of the body (a GeoJSON feature collection) are stored as the
   * account's; a new one gets the next target id (one with a tempId seen before the id given then),
   * answered in tempTargets as its tempId and target id; one naming a target id the account does not
   * hold is left out. The answer has the features
   * stored since "since" (all of them with zerosync) of the account, and with groupId those of the
   * group's members too, and those shared with the account or with a group it is in, and every target id of theirs as
   * ownerTargets; each feature's "shares" names the accounts it is shared with.
   */
  private String syncTargets(int me, Map<String, String> q, String body) throws org.json.JSONException {
    String myName = nameOf(me);
    if (!targets.containsKey(myName)) {
      targets.put(myName, new LinkedHashMap<Integer, String>());
    }
    long now = System.currentTimeMillis();
    long since = Boolean.parseBoolean(q.get("zerosync")) ? 0L : Long.parseLong(q.get("since") != null ? q.get("since") : "0");
    Map<Integer, Object> temps = new HashMap<Integer, Object>();
    org.json.JSONArray sent = body.isEmpty() ? new org.json.JSONArray() : new org.json.JSONObject(body).getJSONArray("features");
    for (int i = 0; i < sent.length(); i++) {
      org.json.JSONObject properties = sent.getJSONObject(i).getJSONObject("properties");
      String temp = me + ">" + properties.opt("tempId");
      int id = properties.has("targetId") ? properties.getInt("targetId") : tempIds.containsKey(temp) ? tempIds.get(temp) : ++lastTargetId;
      if (properties.has("targetId") && !targets.get(myName).containsKey(id)) {
        continue;
      }
      if (properties.has("tempId")) {
        tempIds.put(temp, id);
        temps.put(id, properties.remove("tempId"));
      }
      properties.put("targetId", String.valueOf(id)).put("ownerId", String.valueOf(me));
      targets.get(myName).put(id, sent.getJSONObject(i).toString());
      targetTimes.put(id, now);
    }
    List<Integer> holders = new ArrayList<Integer>(Collections.singletonList(me));
    for (Map.Entry<String, String[]> g : groups.entrySet()) {
      if (g.getValue()[2].equals(q.get("groupid"))) {
        holders.addAll(members.get(g.getKey()));
      }
    }
    org.json.JSONArray features = new org.json.JSONArray();
    org.json.JSONArray owners = new org.json.JSONArray();
    org.json.JSONArray tempTargets = new org.json.JSONArray();
    for (Map.Entry<Integer, Object> t : temps.entrySet()) {
      tempTargets.put(new org.json.JSONObject().put("tempId", String.valueOf(t.getValue())).put("targetId", String.valueOf(t.getKey())));
    }
    for (Integer holder : new java.util.LinkedHashSet<Integer>(holders)) {
      Map<Integer, String> held = targets.containsKey(nameOf(holder)) ? targets.get(nameOf(holder)) : new HashMap<Integer, String>();
      for (Map.Entry<Integer, String> t : held.entrySet()) {
        owners.put(new org.json.JSONObject().put("ownerId", String.valueOf(holder)).put("targetId", String.valueOf(t.getKey())));
        if (targetTimes.get(t.getKey()) >= since) {
          features.put(withShares(t.getValue()));
        }
      }
    }
    for (String h : new ArrayList<String>(handovers)) {
      // the targets shared with the account (sharetarget), each time, with their owner
      String[] share = h.startsWith("sharetarget ") ? h.substring(12).split("[>:]") : new String[3];
      Map<Integer, String> held = myName.equals(share[1]) ? targets.get(share[0]) : null;
      if (held != null && held.containsKey(Integer.valueOf(share[2]))) {
        owners.put(new org.json.JSONObject().put("ownerId", accounts.get(share[0])[1]).put("targetId", share[2]));
        features.put(withShares(held.get(Integer.valueOf(share[2]))));
      }
    }
    for (Map.Entry<String, Map<Integer, String>> held : targets.entrySet()) {
      for (Map.Entry<Integer, String> t : held.getValue().entrySet()) {
        // the targets shared with a group the account is in, each time, with their owner
        String in = "," + new org.json.JSONObject(t.getValue()).getJSONObject("properties").optString("groups") + ",";
        if (!held.getKey().equals(myName) && groups.entrySet().stream().anyMatch(g -> members.get(g.getKey()).contains(me) && in.contains("," + g.getValue()[2] + ","))) {
          owners.put(new org.json.JSONObject().put("ownerId", accounts.get(held.getKey())[1]).put("targetId", String.valueOf(t.getKey())));
          features.put(withShares(t.getValue()));
        }
      }
    }
    return new org.json.JSONObject().put("features", features).put("ownerTargets", owners).put("tempTargets", tempTargets).put("timestamp", now).toString();
  }

  /** A target shared with a group (or no longer): its feature's "groups" lists the group's id. */
  private void shareWithGroup(String owner, String group, int id, boolean share) throws org.json.JSONException {
    org.json.JSONObject f = new org.json.JSONObject(targets.get(owner).get(id));
    List<String> ids = new ArrayList<String>(java.util.Arrays.asList(f.getJSONObject("properties").optString("groups").split(",")));
    ids.removeAll(java.util.Arrays.asList("", groups.get(group)[2]));
    if (share) {
      ids.add(groups.get(group)[2]);
    }
    f.getJSONObject("properties").put("groups", String.join(",", ids));
    targets.get(owner).put(id, f.toString());
    targetTimes.put(id, System.currentTimeMillis());
  }

  /** The feature with "shares": the accounts it is shared with (sharetarget), as pairs "device id,sharer's device id". */
  private org.json.JSONObject withShares(String feature) throws org.json.JSONException {
    org.json.JSONObject f = new org.json.JSONObject(feature);
    List<String> pairs = new ArrayList<String>();
    for (String h : new ArrayList<String>(handovers)) {
      String[] share = h.startsWith("sharetarget ") ? h.substring(12).split("[>:]") : new String[3];
      if (f.getJSONObject("properties").optString("targetId").equals(share[2]) && accounts.containsKey(share[0]) && accounts.containsKey(share[1])) {
        pairs.add(accounts.get(share[1])[1] + "," + accounts.get(share[0])[1]);
      }
    }
    if (!pairs.isEmpty()) {
      f.getJSONObject("properties").put("shares", String.join(",", pairs));
    }
    return f;
  }

  /** sharetarget's refusal: -5 no receiver (share name or group) named, 5 an id of the list no target of the account; else 0. */
  private int shareRefusal(int me, Map<String, String> q) {
    if (orEmpty(q.get("sendtosharename")).isEmpty() && orEmpty(q.get("name")).isEmpty()) {
      return -5;
    }
    Map<Integer, String> mine = targets.get(nameOf(me));
    for (String id : orEmpty(q.get("targetsyncid")).split(",")) {
      if (mine == null || !id.matches("\\d+") || !mine.containsKey(Integer.valueOf(id))) {
        return 5;
      }
    }
    return 0;
  }

  /** getuserdata's refusal: 3021 an IMEI or serial not known, -5 a share name not found, -6 a wrong password. */
  private static int userDataError(Map<String, String> q, String[] account) {
    return q.get("imei") != null ? 3021 : (account == null ? -5 : -6);
  }

  /**
   * getusername: the share name registered with the phone number (a device), or with the product
   * code (the own phone, MC) and then its password too; an empty one when none is.
   */
  private String userName(String phone, String productCode) {
    for (Map<String, String> data : userData.values()) {
      if (phone != null && phone.equals(data.get("phonenumber"))) {
        return "publishname=" + data.get("publishname") + "\n";
      }
      if (phone == null && productCode != null && productCode.equals(data.get("productcode"))) {
        return "publishname=" + data.get("publishname") + "\nownpasswd=" + data.get("ownpasswd") + "\n";
      }
    }
    return "publishname=\n";
  }

  /** deregister: removes the account of deviceid when ownpasswd is its password; else -5 (no such device) or -6 (wrong password). */
  private int deregister(Map<String, String> q) {
    String name = orEmpty(q.get("deviceid")).matches("\\d+") ? nameOf(Integer.parseInt(q.get("deviceid"))) : null;
    if (name == null || !accounts.get(name)[0].equals(q.get("ownpasswd"))) {
      return name == null ? -5 : -6;
    }
    accounts.remove(name);
    userData.remove(name);
    return 0;
  }

  /** register's access point command for the device: the APN of the operator the iap id names, or none. */
  private String iapCommand(String iap) {
    for (String[] o : operators) {
      if (o[3].equals(iap)) {
        return "iapcmd=APN," + o[2] + "\n";
      }
    }
    return "";
  }

  private void login(HttpExchange exchange, Map<String, String> q) throws IOException {
    String[] account = accounts.get(q.get("publishname"));
    if (account == null || !account[0].equals(q.get("ownpasswd"))) {
      send(exchange, 409, "errorcode=-13\n");
      return;
    }
    String token = "t" + (nextToken++) + "." + q.get("publishname");
    int deviceId = Integer.parseInt(account[1]);
    tokens.put(token, deviceId);
    long expires = System.currentTimeMillis() / 1000L + 3600L;
    // the phone number the login names, or else the one the account registered
    String phone = q.get("phonenumber") != null || !userData.containsKey(q.get("publishname")) ? q.get("phonenumber") : userData.get(q.get("publishname")).get("phonenumber");
    send(exchange, 200, "token=" + token + "\nexpires=" + expires + "\nlevel=1\naccountid=" + deviceId + "\ndeviceid=" + deviceId + "\n"
        + (phone != null ? "phonenumberverified=" + verifiedPhones.contains(phone) + "\n" : ""));
  }

  /** Serves also the realtime channel: UDP on the port number of the HTTP server. */
  @Override
  public synchronized void start() throws IOException {
    for (int tries = 1; realtime == null; tries++) {
      super.start();
      try {
        realtime = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(getAddress().split(":")[1])));
      } catch (java.net.BindException e) {
        // that port number is taken for UDP: another port
        super.stop();
        if (tries == 5) {
          throw e;
        }
      }
    }
    final DatagramSocket socket = realtime;
    Thread receiver = new Thread(() -> receive(socket), "live stand-in realtime");
    receiver.setDaemon(true);
    receiver.start();
  }

  @Override
  public void stop() {
    DatagramSocket socket;
    synchronized (this) {
      socket = realtime;
      realtime = null;
    }
    if (socket != null) {
      socket.close();
    }
    super.stop();
  }

  /** A device's own client logs in and says HELLO from a socket of its own: its session opens as the datagram arrives. */
  public void connect(String publishname) throws IOException {
    int id;
    synchronized (this) {
      id = Integer.parseInt(accounts.get(publishname)[1]);
      tokens.put("t" + (nextToken++) + "." + publishname, id);
    }
    byte[] hello = (id + "|HELLO|" + id).getBytes(StandardCharsets.UTF_8);
    try (DatagramSocket device = new DatagramSocket()) {
      device.send(new DatagramPacket(hello, hello.length, realtime.getLocalSocketAddress()));
    }
  }

  /** Hands the device to the account to, as senddevice from the account from would. */
  public void sendDevice(String from, String to, int deviceId) {
    handovers.add("senddevice " + from + ">" + to + ":" + deviceId);
  }

  /** Shares the target with the account or group to, as sharetarget from the account from would. */
  public synchronized void shareTarget(String from, String to, int targetId) throws org.json.JSONException {
    if (groups.containsKey(to)) {
      shareWithGroup(from, to, targetId, true);
    } else {
      handovers.add("sharetarget " + from + ">" + to + ":" + targetId);
    }
  }

  /** True while the account has a realtime session. */
  public synchronized boolean hasSession(String publishname) {
    return accounts.containsKey(publishname) && sessions.containsKey(Integer.valueOf(accounts.get(publishname)[1]));
  }

  /** Posts a position as the account's own client would (sendlocation), time in epoch seconds. */
  public synchronized void sendLocation(String publishname, double lat, double lon, long time) {
    int deviceId = Integer.parseInt(accounts.get(publishname)[1]);
    positions.put(deviceId, lat + "," + lon);
    sendToSubscribers(deviceId, lat, lon, String.valueOf(time));
  }

  /** accountId|HELLO|deviceId opens an account's session, accountId|HB keeps it, accountId|BYE ends it. */
  private void receive(DatagramSocket socket) {
    while (!socket.isClosed()) {
      DatagramPacket packet = new DatagramPacket(new byte[6144], 6144);
      try {
        socket.receive(packet);
      } catch (IOException e) {
        return;
      }
      String[] parts = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim().split("\\|");
      synchronized (this) {
        Integer account = parts[0].matches("\\d+") ? Integer.valueOf(parts[0]) : null;
        // a BYE comes after the logout that revoked the account's token
        if (parts.length < 2 || !"BYE".equals(parts[1]) && !tokens.containsValue(account)) {
          continue;
        }
        if ("BYE".equals(parts[1])) {
          sessions.remove(account);
        } else {
          sessions.put(account, packet.getSocketAddress());
        }
      }
    }
  }

  /** Subscribes the account to the device; answers the device's last position line, if any. */
  private String subscribe(int me, int deviceId) {
    if (!subscribers.containsKey(deviceId)) {
      subscribers.put(deviceId, new java.util.HashSet<Integer>());
    }
    subscribers.get(deviceId).add(me);
    return positionLines.containsKey(deviceId) ? positionLines.get(deviceId) + "\n" : "";
  }

  /** The device's position, kept and sent to every session subscribed to the device. */
  private void sendToSubscribers(int deviceId, double lat, double lon, String time) {
    long seconds = time != null ? Long.parseLong(time) : System.currentTimeMillis() / 1000L;
    // a time in milliseconds is taken as such
    long at = seconds > 100000000000L ? seconds / 1000L : seconds;
    String line = positionLine(deviceId, lat, lon, at);
    positionLines.put(deviceId, line);
    trails.computeIfAbsent(deviceId, d -> new java.util.TreeMap<Long, String>()).put(at, line);
    byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
    for (Integer account : subscribers.containsKey(deviceId) ? subscribers.get(deviceId) : new java.util.HashSet<Integer>()) {
      if (sessions.containsKey(account) && realtime != null) {
        try {
          realtime.send(new DatagramPacket(bytes, bytes.length, sessions.get(account)));
        } catch (IOException e) {
          sessions.remove(account);
        }
      }
    }
  }

  /**
   * A position as LiveService and the latest-location import read it (TtpMessageParser2): 6
   * characters it skips, '$', 6 more, then '*' and the header "20A" (marker, no start code, no
   * groups counted), group A (latitude DDMMSSd and longitude DDDMMSSd digits, and the time in
   * seconds since 2006, 5 base-64 characters each) and group L (no command, the length of the
   * device id less one, the device id in base 64), and a last character it drops.
   */
  private static String positionLine(int deviceId, double lat, double lon, long time) {
    String id = base64(deviceId, 1);
    return "$00000$000000*20A*A" + base64(dms(lat), 5) + base64(dms(lon), 5) + base64(time - 1136073600L, 5) + "*LA"
        + base64(id.length() - 1, 1) + id + "$";
  }

  private static long dms(double degrees) {
    long tenths = Math.round(degrees * 36000.0);
    return tenths / 36000L * 100000L + tenths / 600L % 60L * 1000L + tenths % 600L;
  }

  private static String base64(long value, int width) {
    String digits = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder out = new StringBuilder();
    for (long v = value; v > 0 || out.length() < width; v /= 64) {
      out.insert(0, digits.charAt((int) (v % 64)));
    }
    return out.toString();
  }

  /**
   * synctrailraw: the position lines of deviceid (with its ownpasswd, or obspasswd its viewer
   * password) timed within from..to ("dd.MM.yyyy HH:mm:ss", UTC), one "time;line" a line, gzipped
   * (-6 a wrong password, -5 no such device).
   */
  private void syncTrail(HttpExchange exchange, Map<String, String> q) throws IOException {
    String name = orEmpty(q.get("deviceid")).matches("\\d+") ? nameOf(Integer.parseInt(q.get("deviceid"))) : null;
    if (name == null || !accounts.get(name)[0].equals(q.get("ownpasswd")) && (q.get("obspasswd") == null || !q.get("obspasswd").equals(getUserData(name).get("obspasswd")))) {
      send(exchange, 409, "errorcode=" + (name == null ? -5 : -6) + "\n");
      return;
    }
    java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm:ss", java.util.Locale.ROOT);
    format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    StringBuilder out = new StringBuilder();
    try {
      long from = format.parse(orEmpty(q.get("from"))).getTime() / 1000L;
      long to = format.parse(orEmpty(q.get("to"))).getTime() / 1000L;
      for (Map.Entry<Long, String> p : trails.getOrDefault(Integer.valueOf(q.get("deviceid")), new java.util.TreeMap<Long, String>()).subMap(from, true, to, true).entrySet()) {
        out.append(p.getKey()).append(';').append(p.getValue()).append('\n');
      }
    } catch (java.text.ParseException e) {
      send(exchange, 400, "");
      return;
    }
    java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
    try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(zipped)) {
      gzip.write(out.toString().getBytes(StandardCharsets.UTF_8));
    }
    exchange.getResponseHeaders().add("Content-Encoding", "gzip");
    exchange.sendResponseHeaders(200, zipped.size());
    exchange.getResponseBody().write(zipped.toByteArray());
  }

  /** The code issued to the phone number by askverificationcode (a real server sends it by SMS), or null. */
  public synchronized String getVerificationCode(String phone) {
    return verificationCodes.get(phone);
  }

  /**
   * askverificationcode issues a new 5-digit code to the phone number; verifyphonenumber checks the
   * code and answers the verified number, which login then reports as phonenumberverified.
   */
  private boolean verifyPhone(HttpExchange exchange, String verb, Map<String, String> q) throws IOException {
    if ("askverificationcode".equals(verb)) {
      verificationCodes.put(q.get("phonenumber"), String.format(java.util.Locale.ROOT, "%05d", new java.util.Random().nextInt(100000)));
      send(exchange, 200, "");
    } else if ("verifyphonenumber".equals(verb)) {
      String code = verificationCodes.get(q.get("phone"));
      if (code == null || !code.equals(q.get("code"))) {
        send(exchange, 409, "errorcode=-13\n");
        return true;
      }
      verificationCodes.remove(q.get("phone"));
      verifiedPhones.add(q.get("phone"));
      send(exchange, 200, "phonenumber=" + q.get("phone") + "\n");
    } else {
      return false;
    }
    return true;
  }

  /** Keeps a relayed text when deviceid and ownpasswd are a device account's. */
  private boolean relay(String verb, Map<String, String> q) {
    String name = q.get("deviceid") == null ? null : nameOf(Integer.parseInt(q.get("deviceid")));
    if (name == null || !accounts.get(name)[0].equals(q.get("ownpasswd"))) {
      return false;
    }
    relays.add(verb + " sendto=" + q.get("sendto") + " " + name + ":" + q.get("trackingmessage"));
    return true;
  }

  /**
   * The groups the device is in, one "0;number;name;displayname" line each, and their members as
   * "2;number;;deviceid;publishname;;;status;role" (status 1 and role admin for an admin, else 0 member),
   * each other member also as a task row (the app stores a group's members from these).
   */
  private String memberships(int deviceId) {
    return memberships(deviceId, null);
  }

  /** The same, of the named group alone (all the device's groups for null). */
  private String memberships(int deviceId, String groupName) {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, String[]> e : groups.entrySet()) {
      if (members.get(e.getKey()).contains(deviceId) && (groupName == null || groupName.equals(e.getKey()))) {
        out.append("0;").append(e.getValue()[2]).append(';').append(e.getKey()).append(';').append(e.getValue()[1]).append('\n');
        for (Integer m : members.get(e.getKey())) {
          boolean admin = admins.contains(e.getKey() + ">" + m);
          out.append("2;").append(e.getValue()[2]).append(";;").append(m).append(';').append(nameOf(m)).append(";;;").append(admin ? "1;admin" : "0;member").append('\n');
          out.append(m == deviceId ? "" : taskRow(e.getKey(), e.getValue()[2], m));
        }
      }
    }
    return out.toString();
  }

  /** A member device as a task row of the group: "3;group number;type;shared number (device id);task id (publish name);name;;flag (1 an admin)". */
  private String taskRow(String groupName, String groupNumber, int device) {
    String who = nameOf(device);
    return "3;" + groupNumber + ";" + ("TD".equals(getUserData(who).get("devicetype")) ? 20 : 1) + ";" + device + ";" + who + ";" + who + ";;"
        + (admins.contains(groupName + ">" + device) ? 1 : 0) + "\n";
  }

  private static String lines(Map<String, String> data) {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, String> e : data.entrySet()) {
      out.append(e.getKey()).append('=').append(e.getValue()).append('\n');
    }
    return out.toString();
  }

  private static String md5(String value) {
    try {
      return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(orEmpty(value).getBytes())));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String orEmpty(String value) {
    return value == null ? "" : value;
  }

  private String nameOf(int deviceId) {
    for (Map.Entry<String, String[]> e : accounts.entrySet()) {
      if (e.getValue()[1].equals(String.valueOf(deviceId))) {
        return e.getKey();
      }
    }
    return null;
  }
}
