package org.zeroturnaround.javarebel.integration.servlet.undertow;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
 * Added to ServletContextImpl by ServletContextImplCBP: the "__" copies of its original resource
 * lookups, which the static helpers fall back to.
 */
public interface JrServletContextImpl {
  URL __getResource(String path) throws MalformedURLException;

  InputStream __getResourceAsStream(String path);

  Set<String> __getResourcePaths(String path);

  String __getRealPath(String path);
}
