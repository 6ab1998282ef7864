// Stand-in for the host agent (a commercial program that is not shipped here): told when a class it listens to is reloaded.
package org.zeroturnaround.javarebel;

import java.util.Collection;

public interface ClassEventListener {
  int EVENT_RELOADED = 1;

  enum ChangeType {
    ANNOTATION
  }

  /** Listeners with a higher priority are told first. */
  int priority();

  void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception;
}
