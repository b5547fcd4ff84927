/*
 * Stand-in for the maker's web framework, which no registry serves: the values used to expand a URL pattern.
 */
package org.obvavik.berlioz.furi;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the variables of a URL pattern.
 */
public final class URIParameters {

  final Map<String, String> values = new HashMap<>();

  public void set(String name, String value) {
    this.values.put(name, value);
  }
}
