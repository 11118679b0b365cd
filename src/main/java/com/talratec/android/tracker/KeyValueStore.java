/*
 * Wraps a Hashtable of string keys and values. put recreates the table if it is null, while get
 * and containsKey then answer null and false. getMap returns the live table, not a copy, so
 * changes made through it show up in this store.
 */
package com.talratec.android.tracker;

import java.util.Hashtable;

public final class KeyValueStore {

  private Hashtable<String, String> map = null;

  public KeyValueStore() {
    this.map = new Hashtable<String, String>();
  }

  public final void put(String key, String value) {
    if (this.map == null) {
      this.map = new Hashtable<String, String>();
    }
    // Hashtable throws NullPointerException for a null key or a null value.
    this.map.put(key, value);
  }

  public final String get(String key) {
    String value = null;
    if (this.map != null) {
      value = this.map.get(key);
    }
    return value;
  }

  public final boolean containsKey(String key) {
    if (this.map != null) {
      return this.map.containsKey(key);
    }
    return false;
  }

  public final Hashtable<String, String> getMap() {
    return map;
  }
}
