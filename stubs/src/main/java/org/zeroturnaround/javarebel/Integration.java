// Stand-in for the host agent (a commercial program that is not shipped here): keeps the bytecode processors registered per class name.
package org.zeroturnaround.javarebel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Integration {
  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<>();

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    processors.computeIfAbsent(className, name -> new CopyOnWriteArrayList<>()).add(processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  /** The processors for a class, whatever its loader, in the order they were added. */
  List<ClassBytecodeProcessor> getProcessors(String className) {
    return processors.getOrDefault(className, Collections.emptyList());
  }
}
