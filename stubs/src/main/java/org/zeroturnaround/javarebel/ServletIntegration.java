// Stand-in for the host agent (a commercial program that is not shipped here): keeps the servlet contexts and the
// directories registered for each, and serves resources from the first directory that has them.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServletIntegration {
  private final Map<RebelServletContext, List<File>> contexts =
      Collections.synchronizedMap(new IdentityHashMap<RebelServletContext, List<File>>());

  public void registerServletContext(RebelServletContext context) {
    contexts.putIfAbsent(context, new CopyOnWriteArrayList<File>());
  }

  public void unregisterServletContext(RebelServletContext context) {
    contexts.remove(context);
  }

  /** The contexts registered now. */
  public List<RebelServletContext> getServletContexts() {
    synchronized (contexts) {
      return new ArrayList<>(contexts.keySet());
    }
  }

  public void registerAdditionalWebResources(RebelServletContext context, URL directory) {
    try {
      contexts.computeIfAbsent(context, c -> new CopyOnWriteArrayList<File>()).add(new File(directory.toURI()));
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(directory.toString(), e);
    }
  }

  /** True for a context that has directories registered. */
  public boolean isResourceReplaced(RebelServletContext context, String path) {
    return !contexts.getOrDefault(context, Collections.<File>emptyList()).isEmpty();
  }

  public URL getResource(RebelServletContext context, String path) throws MalformedURLException {
    File file = find(context, path);
    return file == null ? null : file.toURI().toURL();
  }

  public InputStream getResourceAsStream(RebelServletContext context, String path) {
    File file = find(context, path);
    try {
      return file == null || file.isDirectory() ? null : new FileInputStream(file);
    } catch (IOException e) {
      return null;
    }
  }

  public String getRealPath(RebelServletContext context, String path) {
    File file = find(context, path);
    return file == null ? null : file.getAbsolutePath();
  }

  /** The children of a directory as servlet paths, "/dir/" for a directory. */
  public Set<String> getResourcePaths(RebelServletContext context, String path) {
    File dir = find(context, path);
    File[] children = dir == null ? null : dir.listFiles();
    if (children == null) {
      return null;
    }
    String base = path.endsWith("/") ? path : path + "/";
    Set<String> paths = new TreeSet<>();
    for (File child : children) {
      paths.add(base + child.getName() + (child.isDirectory() ? "/" : ""));
    }
    return paths;
  }

  private File find(RebelServletContext context, String path) {
    for (File dir : contexts.getOrDefault(context, Collections.<File>emptyList())) {
      File file = new File(dir, path);
      if (file.exists()) {
        return file;
      }
    }
    return null;
  }
}
