package com.obvavik.layout;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWriter;

/**
 * The message shown on every page, held in memory.
 */
public final class ServerMessage {

  private static volatile ServerMessage current = new ServerMessage("");

  private final String message;

  private ServerMessage(String message) {
    this.message = message;
  }

  public static ServerMessage get() {
    return current;
  }

  /**
   * @param message The new message, "" to clear it.
   */
  public static void update(String message) {
    current = new ServerMessage(message);
  }

  public boolean hasMessage() {
    return !this.message.isEmpty();
  }

  public void toXML(XMLWriter xml) throws IOException {
    xml.element("server-message", this.message);
  }
}
