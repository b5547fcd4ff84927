/*
 * Stand-in for the maker's web framework, which no registry serves: loads services.xml.
 */
package org.obvavik.berlioz.content;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.furi.URIPattern;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the registry of the services declared in services.xml, for example:
 * {@code <service id="home" method="get" pattern="/ui/home"><generator class="..."/></service>}.
 */
public final class ServiceLoader {

  private static final ServiceLoader INSTANCE = new ServiceLoader();

  private URL source;

  private ServiceRegistry registry = new ServiceRegistry(List.of());

  private boolean loaded;

  public static ServiceLoader getInstance() {
    return INSTANCE;
  }

  /**
   * @param services The location of services.xml.
   */
  public synchronized void init(URL services) {
    this.source = services;
  }

  public synchronized void loadIfRequired() throws BerliozException {
    if (!this.loaded) load();
  }

  public synchronized void clear() {
    this.registry = new ServiceRegistry(List.of());
    this.loaded = false;
  }

  /**
   * Reads services.xml and creates the generators of each service.
   *
   * @throws BerliozException if the file or a generator class cannot be loaded.
   */
  public synchronized void load() throws BerliozException {
    List<Service> services = new ArrayList<>();
    try (InputStream in = this.source.openStream()) {
      NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("service");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element service = (Element) nodes.item(i);
        List<ContentGenerator> generators = new ArrayList<>();
        NodeList classes = service.getElementsByTagName("generator");
        for (int j = 0; j < classes.getLength(); j++) {
          String name = ((Element) classes.item(j)).getAttribute("class");
          generators.add((ContentGenerator) Class.forName(name).getDeclaredConstructor().newInstance());
        }
        services.add(new Service(service.getAttribute("id"), service.getAttribute("method"),
            new URIPattern(service.getAttribute("pattern")), generators));
      }
    } catch (Exception ex) {
      throw new BerliozException("Unable to load services from " + this.source, ex);
    }
    this.registry = new ServiceRegistry(services);
    this.loaded = true;
  }

  public synchronized ServiceRegistry getDefaultRegistry() {
    return this.registry;
  }
}
