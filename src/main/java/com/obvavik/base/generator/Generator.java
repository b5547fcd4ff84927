package com.obvavik.base.generator;

/**
 * Writes the XML of a service, started by {@link GeneratorServlet}.
 */
public interface Generator {

  void process(GeneratorRequest req, GeneratorResponse res);
}
