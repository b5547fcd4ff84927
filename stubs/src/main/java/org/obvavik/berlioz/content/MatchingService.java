/*
 * Stand-in for the maker's web framework, which no registry serves: a service matched by a path.
 */
package org.obvavik.berlioz.content;

import org.obvavik.berlioz.furi.URIPattern;
import org.obvavik.berlioz.furi.URIResolveResult;

/**
 * A service with the variables its pattern took from the path.
 */
public record MatchingService(Service service, URIResolveResult result) {

  public URIPattern pattern() {
    return this.service.pattern();
  }
}
