package com.obvavik.base.serial;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * Prints objects as XML elements whose fields are attributes.
 */
public final class XMLOutputPrinter {

  private final XMLWriter xml;

  public XMLOutputPrinter(XMLWriter xml) {
    this.xml = xml;
  }

  /**
   * Opens an element with attribute names and values in turn; null values are left out.
   */
  void start(String element, Object... attributes) throws IOException {
    this.xml.openElement(element);
    for (int i = 0; i < attributes.length; i += 2) {
      if (attributes[i + 1] != null) this.xml.attribute((String) attributes[i], attributes[i + 1].toString());
    }
  }

  void end() throws IOException {
    this.xml.closeElement();
  }

  void flush() throws IOException {
    this.xml.flush();
  }
}
