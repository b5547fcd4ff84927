/*
 * Stand-in for the maker's XML writer library, which no registry serves: an XMLWriter over a
 * java.io.Writer that escapes text and attribute values.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes XML to a writer.
 */
public final class XMLWriterImpl implements XMLWriter {

  private final Writer writer;

  /**
   * The names of the open elements, innermost first.
   */
  private final Deque<String> elements = new ArrayDeque<>();

  /**
   * Whether the last start tag is still open to attributes, and whether its element has children.
   */
  private boolean open, children;

  public XMLWriterImpl(Writer writer) {
    this.writer = writer;
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(name, false);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    endStartTag();
    this.writer.write('<' + name);
    this.elements.push(name);
    this.open = true;
    this.children = hasChildren;
  }

  @Override
  public void attribute(String name, String value) throws IOException {
    if (!this.open) throw new IllegalStateException("Attribute " + name + " outside a start tag");
    if (value != null) this.writer.write(' ' + name + "=\"" + escape(value).replace("\"", "&quot;") + '"');
  }

  @Override
  public void closeElement() throws IOException {
    String name = this.elements.pop();
    this.writer.write(this.open ? "/>" : "</" + name + '>');
    this.open = false;
  }

  @Override
  public void element(String name, String text) throws IOException {
    openElement(name);
    endStartTag();
    this.writer.write(escape(text));
    closeElement();
  }

  @Override
  public void writeComment(String comment) throws IOException {
    writeXML("<!--" + comment + "-->");
  }

  @Override
  public void writeXML(String xml) throws IOException {
    endStartTag();
    this.writer.write(xml);
  }

  @Override
  public void flush() throws IOException {
    this.writer.flush();
  }

  private void endStartTag() throws IOException {
    if (this.open) this.writer.write(this.children ? ">\n" : ">");
    this.open = false;
  }

  private static String escape(String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
