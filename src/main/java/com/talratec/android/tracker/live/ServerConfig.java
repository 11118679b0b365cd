/*
 * Keeps the live service's endpoint settings (paths, host names, addresses and ports) as string
 * entries keyed by numeric id, plus the session's JWT. The public constructor loads the defaults,
 * then lets the application's test configuration replace the three addresses through setAddress.
 * Reads go by id through getValue. Writes go by name through setAddress, which maps the name to an
 * id with idOf, drops the old entry and appends a new one whose name comes from nameOf.
 */
package com.talratec.android.tracker.live;

import com.talratec.android.tracker.KeyValueStore;
import com.talratec.android.tracker.TRSWApplication;

import java.util.Vector;

/**
 * Follows a simple data structure with server names and values.
 */
public final class ServerConfig {
    /**
     * Holds at most one entry per id, because updateEntry removes the old entry before appending;
     * lookups search by id, so list order does not matter.
     */
    private final Vector<ServerEntry> entries = new Vector<ServerEntry>(18);

    /**
     * The live token of the current session (LiveService sets it at login), sent as JWT.
     */
    private String jwt = null;

    /**
     * Leaves the list empty, so getValue returns null for every id until setAddress adds entries.
     */
    protected ServerConfig() {
        // nop
    }

    public ServerConfig(byte type) {
        entries.removeAllElements();

        entries.addElement(new ServerEntry(1, "serveruri", "/liveservices5/api.aspx"));
        entries.addElement(new ServerEntry(9, "authserveruri", "/AuthorizationServer/api.aspx"));
        entries.addElement(new ServerEntry(11, "groupservuri", "/LiveGroups5/api.aspx"));

        entries.addElement(new ServerEntry(2, "serveraddr", "live.gpsservice.example"));
        entries.addElement(new ServerEntry(17, "bbarkaddr", "203.0.113.72"));
        entries.addElement(new ServerEntry(18, "upaddr", "203.0.113.153"));

        entries.addElement(new ServerEntry(10, "serverip", "203.0.113.72"));
        entries.addElement(new ServerEntry(3, "ctrlport", "443"));
        entries.addElement(new ServerEntry(4, "trcktdport", "44610"));
        entries.addElement(new ServerEntry(5, "trckmcport", "44600"));
        entries.addElement(new ServerEntry(6, "operuri", "/TrackerLive/operators.xml"));
        // Ids 7 and 8 have no name in idOf or nameOf, so setAddress cannot change them and they
        // keep these defaults.
        entries.addElement(new ServerEntry(7, "historyservuri", "/HistoryServices5/api.aspx"));
        entries.addElement(new ServerEntry(8, "observationservuri", "/trackerforms/observationservicesgw.aspx"));
        entries.addElement(new ServerEntry(12, "server5ip", "203.0.113.174"));
        entries.addElement(new ServerEntry(13, "testaddr", "evaluation.gpsservice.example"));
        entries.addElement(new ServerEntry(15, "server5addr", "live5.gpsservice.example"));
        entries.addElement(new ServerEntry(16, "resourcesuri", "/trackerresources5/api.aspx"));

        // Overrides run after all defaults exist, so each matching key replaces its default; a
        // live_server_ip value, for example, removes id 2 and appends a new serveraddr entry at
        // the end.
        KeyValueStore testConfig = TRSWApplication.getTestConfig();
        if (testConfig != null && testConfig.containsKey("live_server_ip")) {
            setAddress("serveraddr", testConfig.get("live_server_ip"));
        }
        if (testConfig != null && testConfig.containsKey("bbark_server_ip")) {
            setAddress("bbarkaddr", testConfig.get("bbark_server_ip"));
        }
        if (testConfig != null && testConfig.containsKey("up_server_ip")) {
            setAddress("upaddr", testConfig.get("up_server_ip"));
        }
    }

    /**
     * Returns the value of the first entry with this id, or null for ids outside 1 to 18, for ids
     * with no entry (14 has no default), or when that entry holds null.
     */
    public final String getValue(int entry) {
        if (isValidId(entry)) {
            for (int i = 0; i < entries.size(); i++) {
                ServerEntry e = entries.elementAt(i);
                if (e != null && e.id == entry) {
                    if (e.value != null) {
                        return e.value;
                    } else {
                        break;
                    }
                }
            }
        }
        return null;
    }

    public final String getJwt() {
        return jwt;
    }

    public final void setJwt(String token) {
        jwt = token;
    }

    /**
     * The name must not be null, since idOf calls equals on it. Unknown names return false, and a
     * null value deletes the entry but still returns true. Example: setAddress("ctrlport", "8443")
     * maps to id 3, replaces the 443 entry, and getValue(3) then yields "8443".
     */
    public final boolean setAddress(String name, String value) {
        return updateEntry(ServerConfig.idOf(name), value);
    }

    /**
     * The new entry takes its name from nameOf(id), not from the caller, so it always carries the
     * canonical name for its id.
     */
    private boolean updateEntry(int id, String value) {
        if (isValidId(id)) {
            removeEntry(id);
            if (value != null) {
                ServerEntry entry = new ServerEntry(id, ServerConfig.nameOf(id), value);
                entries.addElement(entry);
            }
            return true;
        }
        return false;
    }

    /**
     * Stopping at the first match is enough, because ids stay unique.
     */
    private void removeEntry(int id) {
        for (int i = 0; i < entries.size(); i++) {
            ServerEntry entry = entries.elementAt(i);
            if (entry.id == id) {
                entries.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * The reverse of nameOf for ids 1 to 6 and 9 to 18; any other name, including historyservuri
     * and observationservuri, gives -1, which isValidId rejects.
     */
    private static int idOf(String name) {
        if (name.equals("serveruri")) {
            return 1;
        } else if (name.equals("serveraddr")) {
            return 2;
        } else if (name.equals("bbarkaddr")) {
            return 17;
        } else if (name.equals("upaddr")) {
            return 18;

        } else if (name.equals("ctrlport")) {
            return 3;
        } else if (name.equals("trcktdport")) {
            return 4;
        } else if (name.equals("trckmcport")) {
            return 5;
        } else if (name.equals("operuri")) {
            return 6;

        } else if (name.equals("serverip")) {
            return 10;

        } else if (name.equals("authserveruri")) {
            return 9;
        } else if (name.equals("groupservuri")) {
            return 11;

        } else if (name.equals("server5ip")) {
            return 12;
        } else if (name.equals("testip")) {
            return 14;
        } else if (name.equals("testaddr")) {
            return 13;
        } else if (name.equals("server5addr")) {
            return 15;
        } else if (name.equals("resourcesuri")) {
            return 16;

        } else {
            return -1;
        }
    }

    /**
     * Ids 7 and 8 pass this check, so getValue can still read their defaults.
     */
    private static boolean isValidId(int id) {
        return (id > 0 && id <= 18);
    }

    private static String nameOf(int id) {
        switch (id) {
            case 1:
                return "serveruri";
            case 2:
                return "serveraddr";
            case 3:
                return "ctrlport";
            case 4:
                return "trcktdport";
            case 5:
                return "trckmcport";
            case 6:
                return "operuri";

            case 9:
                return "authserveruri";
            case 10:
                return "serverip";
            case 11:
                return "groupservuri";
            case 12:
                return "server5ip";
            case 13:
                return "testaddr";
            case 14:
                return "testip";
            case 15:
                return "server5addr";
            case 16:
                return "resourcesuri";

            case 17:
                return "bbarkaddr";
            case 18:
                return "upaddr";

            default:
                return null;
        }
    }

}
