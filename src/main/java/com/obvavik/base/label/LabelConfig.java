/*
 * Writes a group's labels as XML, one label element per non-blank line, with each name trimmed.
 */
package com.obvavik.base.label;

import java.io.IOException;
import java.util.List;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The labels that a group may put on documents.
 */
public final class LabelConfig {

  private final List<String> labels;

  LabelConfig(List<String> labels) {
    this.labels = labels;
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("labels", true);
    for (String label : this.labels) {
      // For example, the lines "  Draft ", "" and "Final" give two labels, Draft and Final.
      if (label.isBlank()) continue;
      xml.openElement("label");
      xml.attribute("name", label.trim());
      xml.closeElement();
    }
    xml.closeElement();
  }
}
