/*
 * Stand-in for the maker's web framework, which no registry serves: the HTTP methods that services answer.
 */
package org.obvavik.berlioz.http;

/**
 * The HTTP methods a service may answer.
 */
public enum HttpMethod {
  GET, HEAD, POST, PUT, DELETE, OPTIONS
}
