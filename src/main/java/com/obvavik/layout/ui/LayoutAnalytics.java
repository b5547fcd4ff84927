package com.obvavik.layout.ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The analytics XML in WEB-INF/config/analytics.xml, read once and cached.
 */
final class LayoutAnalytics {

  private static LayoutAnalytics cached;

  private final String content;

  private LayoutAnalytics(String content) {
    this.content = content;
  }

  /**
   * @param reload Whether to read the file again.
   */
  static synchronized LayoutAnalytics get(ServletContext context, boolean reload) throws IOException {
    if (cached == null || reload) {
      try (InputStream in = context.getResourceAsStream("/WEB-INF/config/analytics.xml")) {
        cached = new LayoutAnalytics(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
      }
    }
    return cached;
  }

  /**
   * @return false when the file is missing or empty.
   */
  boolean hasContent() {
    return !this.content.isEmpty();
  }

  void toXML(XMLWriter xml) throws IOException {
    xml.writeXML(this.content);
  }
}
