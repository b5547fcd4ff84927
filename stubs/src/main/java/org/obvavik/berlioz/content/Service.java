/*
 * Stand-in for the maker's web framework, which no registry serves: a service declared in services.xml.
 */
package org.obvavik.berlioz.content;

import java.util.List;

import org.obvavik.berlioz.furi.URIPattern;

/**
 * A service: its ID, HTTP method, URL pattern and the generators it runs in order.
 */
public record Service(String id, String method, URIPattern pattern, List<ContentGenerator> generators) {
}
