/*
 * Stand-in for the maker's web framework, which no registry serves: URL patterns such as "/ui/g/{group}".
 */
package org.obvavik.berlioz.furi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.Nullable;

/**
 * A URL pattern in which each {name} matches one path segment.
 */
public final class URIPattern {

  private static final Pattern VARIABLE = Pattern.compile("\\{([^}/]+)}");

  private final String pattern;

  private final Pattern regex;

  private final List<String> names = new ArrayList<>();

  public URIPattern(String pattern) {
    this.pattern = pattern;
    StringBuilder regex = new StringBuilder();
    Matcher m = VARIABLE.matcher(pattern);
    int last = 0;
    while (m.find()) {
      regex.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]+)");
      this.names.add(m.group(1));
      last = m.end();
    }
    this.regex = Pattern.compile(regex.append(Pattern.quote(pattern.substring(last))).toString());
  }

  /**
   * @return the variables taken from the path, or null if the path does not match.
   */
  public @Nullable URIResolveResult resolve(String path) {
    Matcher m = this.regex.matcher(path);
    if (!m.matches()) return null;
    URIResolveResult result = new URIResolveResult();
    for (int i = 0; i < this.names.size(); i++) {
      result.values.put(this.names.get(i), m.group(i + 1));
    }
    return result;
  }

  /**
   * @return the pattern with each variable replaced by its value.
   */
  public String expand(URIParameters parameters) {
    return VARIABLE.matcher(this.pattern).replaceAll(m -> Matcher.quoteReplacement(parameters.values.getOrDefault(m.group(1), "")));
  }
}
