/*
 * Pairs a numeric id and a name with a string value for ServerConfig's lookups.
 */
package com.talratec.android.tracker.live;

final class ServerEntry {
    public int id = -1;
    private String key = null;
    public String value = null;

    public ServerEntry(int some_id, String k, String v) {
        this.id = some_id;
        this.key = k;
        this.value = v;
    }
}
