// Stand-in for the host agent (a commercial program that is not shipped here): keeps class listeners and, when a listened
// class's file changes in its class-path directory, redefines the class and tells them.
package org.zeroturnaround.javarebel;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class Reloader {
  private static final Logger log = LoggerFactory.getLogger("Host");
  static Instrumentation instrumentation;

  private final Map<Class<?>, List<ClassEventListener>> listeners = new ConcurrentHashMap<>();
  private final Map<Class<?>, byte[]> classFiles = new ConcurrentHashMap<>();

  public void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    byte[] classFile = readClassFile(klass);
    if (classFile != null) {
      classFiles.putIfAbsent(klass, classFile);
    }
    listeners.computeIfAbsent(klass, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /** Removes the listener, and the WeakUtil.weak wrapper that holds it. */
  public void removeClassReloadListener(ClassEventListener listener) {
    for (List<ClassEventListener> list : listeners.values()) {
      list.removeIf(l -> l == listener
          || l instanceof WeakUtil.WeakClassEventListener && ((WeakUtil.WeakClassEventListener) l).get() == listener);
    }
  }

  /**
   * Redefines each listened class whose class file changed, tells its listeners what changed, and
   * marks the current request for a redirect.
   */
  public synchronized void reloadChangedClasses() {
    for (Map.Entry<Class<?>, byte[]> entry : classFiles.entrySet()) {
      Class<?> klass = entry.getKey();
      byte[] classFile = readClassFile(klass);
      if (classFile == null || Arrays.equals(classFile, entry.getValue())) {
        continue;
      }
      entry.setValue(classFile);
      Set<Annotation> before = new HashSet<>(Arrays.asList(klass.getAnnotations()));
      try {
        instrumentation.redefineClasses(new ClassDefinition(klass, classFile));
      } catch (Exception e) {
        log.error("Could not reload {}", klass.getName(), e);
        continue;
      }
      log.info("Reloaded {}", klass.getName());
      Set<ChangeType> changes = EnumSet.noneOf(ChangeType.class);
      if (!before.equals(new HashSet<>(Arrays.asList(klass.getAnnotations())))) {
        changes.add(ChangeType.ANNOTATION);
      }
      List<ClassEventListener> told = new ArrayList<>(listeners.get(klass));
      told.sort(Comparator.comparingInt(ClassEventListener::priority).reversed());
      for (ClassEventListener listener : told) {
        try {
          listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass, changes);
        } catch (Exception e) {
          log.error("{} failed on reload of {}", listener, klass.getName(), e);
        }
      }
      ServletAddingUtil.markRedirect();
    }
  }

  private static byte[] readClassFile(Class<?> klass) {
    URL url = klass.getResource("/" + klass.getName().replace('.', '/') + ".class");
    try {
      return url == null || !"file".equals(url.getProtocol()) ? null : Files.readAllBytes(Paths.get(url.toURI()));
    } catch (IOException | URISyntaxException e) {
      return null;
    }
  }
}
