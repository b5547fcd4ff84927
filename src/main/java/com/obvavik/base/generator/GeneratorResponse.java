/*
 * Collects a generator's XML in memory, or an error status and message that makes the servlet send
 * an error instead of that XML.
 */
package com.obvavik.base.generator;

import java.io.StringWriter;

import org.eclipse.jdt.annotation.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The XML a generator writes, or the error it answers with.
 */
public final class GeneratorResponse {

  final StringWriter content = new StringWriter();

  private final XMLWriter xml = new XMLWriterImpl(this.content);

  /**
   * Null means success; each setError call overwrites it.
   */
  @Nullable GeneratorStatus status;

  @Nullable String message;

  public XMLWriter getXMLWriter() {
    return this.xml;
  }

  public void setError(GeneratorStatus status, String message) {
    this.status = status;
    this.message = message;
  }
}
