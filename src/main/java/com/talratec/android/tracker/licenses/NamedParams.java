package com.talratec.android.tracker.licenses;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named result with string values, such as a licence search reply: the name is the reply's
 * status and the values map each licence key to its status, in the order the reply lists them.
 */
public class NamedParams {

  private final String name;
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  public NamedParams(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** The values; the map is live, so callers fill it in place. */
  public Map<String, String> getValues() {
    return values;
  }
}
