// Stand-in for the host agent (a commercial program that is not shipped here): watches directories by rescanning them.
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileMonitorAdapter {
  private final List<File> dirs = new CopyOnWriteArrayList<>();
  private Map<File, String> seen = new HashMap<>();

  public synchronized void addRecursiveDir(File dir) {
    dirs.add(dir);
    seen = scan();
  }

  /** Rescans: true when a file was added, changed or removed since the last call. */
  public synchronized boolean isDirty() {
    Map<File, String> now = scan();
    boolean dirty = !now.equals(seen);
    seen = now;
    return dirty;
  }

  private Map<File, String> scan() {
    Map<File, String> files = new HashMap<>();
    for (File dir : dirs) {
      scan(dir, files);
    }
    return files;
  }

  private static void scan(File file, Map<File, String> files) {
    files.put(file, file.lastModified() + ":" + file.length());
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        scan(child, files);
      }
    }
  }
}
