/*
 * Stand-in for the maker's XML writer library, which no registry serves: the members that this
 * project calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

/**
 * Writes XML, one element at a time.
 */
public interface XMLWriter {

  void openElement(String name) throws IOException;

  /**
   * @param hasChildren Whether the element holds child elements, which then start on a new line.
   */
  void openElement(String name, boolean hasChildren) throws IOException;

  /**
   * Adds an attribute to the element just opened; a null value adds nothing.
   */
  void attribute(String name, String value) throws IOException;

  void closeElement() throws IOException;

  /**
   * Writes an element holding the given text.
   */
  void element(String name, String text) throws IOException;

  void writeComment(String comment) throws IOException;

  /**
   * Writes the given XML as it is.
   */
  void writeXML(String xml) throws IOException;

  void flush() throws IOException;
}
