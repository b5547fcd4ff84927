/*
 * Stand-in for the maker's web framework, which no registry serves: the variables a URL pattern took from a path.
 */
package org.obvavik.berlioz.furi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Nullable;

/**
 * The variables of a matched path, in pattern order.
 */
public final class URIResolveResult {

  final Map<String, String> values = new LinkedHashMap<>();

  public @Nullable String get(String name) {
    return this.values.get(name);
  }

  public Iterable<String> names() {
    return this.values.keySet();
  }
}
