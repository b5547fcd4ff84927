/*
 * Stand-in for the maker's web framework, which no registry serves: the interface of the classes that services run.
 */
package org.obvavik.berlioz.content;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Writes part of the XML of a service.
 */
public interface ContentGenerator {

  void process(ContentRequest req, XMLWriter xml);
}
