// Stand-in for the host agent (a commercial program that is not shipped here): weak wrappers.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;

public class WeakUtil {
  public static ClassEventListener weak(ClassEventListener listener) {
    return new WeakClassEventListener(listener);
  }

  /** Holds its listener weakly and does nothing once it is gone. */
  public static class WeakClassEventListener extends WeakReference<ClassEventListener> implements ClassEventListener {
    WeakClassEventListener(ClassEventListener listener) {
      super(listener);
    }

    public int priority() {
      ClassEventListener listener = get();
      return listener == null ? 0 : listener.priority();
    }

    public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
      ClassEventListener listener = get();
      if (listener != null) {
        listener.onClassEvent(eventType, klass, changeTypes);
      }
    }
  }
}
