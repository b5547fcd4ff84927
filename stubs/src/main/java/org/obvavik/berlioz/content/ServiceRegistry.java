/*
 * Stand-in for the maker's web framework, which no registry serves: the registry of loaded services.
 */
package org.obvavik.berlioz.content;

import java.util.List;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.berlioz.furi.URIResolveResult;

/**
 * The services in the order they were declared.
 */
public final class ServiceRegistry {

  private final List<Service> services;

  ServiceRegistry(List<Service> services) {
    this.services = services;
  }

  /**
   * @return the first service for the method whose pattern matches the path, or null; HEAD is
   *         answered by GET services.
   */
  public @Nullable MatchingService get(String path, String method) {
    String m = "HEAD".equals(method) ? "GET" : method;
    for (Service service : this.services) {
      URIResolveResult result = service.method().equalsIgnoreCase(m) ? service.pattern().resolve(path) : null;
      if (result != null) return new MatchingService(service, result);
    }
    return null;
  }
}
