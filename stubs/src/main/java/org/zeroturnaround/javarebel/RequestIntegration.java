// Stand-in for the host agent (a commercial program that is not shipped here): runs the request hooks; the raw-request hook
// first checks for changed classes, then asks the listeners in turn.
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegration {
  private final List<RequestListener> listeners = new CopyOnWriteArrayList<>();

  public void addRequestListener(RequestListener listener) {
    listeners.add(listener);
  }

  public void removeRequestListener(RequestListener listener) {
    listeners.remove(listener);
  }

  public boolean fireRawRequest(RebelServletContext context, Object request, Object response) {
    ReloaderFactory.getInstance().reloadChangedClasses();
    for (RequestListener listener : listeners) {
      if (listener.rawService(context, request, response)) {
        return true;
      }
    }
    return false;
  }

  public void fireBeforeRequest(RebelServletContext context) {
    for (RequestListener listener : listeners) {
      listener.beforeRequest(context);
    }
  }

  public void fireRequestFinally(RebelServletContext context) {
    for (RequestListener listener : listeners) {
      listener.requestFinally(context);
    }
  }
}
