// Stand-in for the host agent (a commercial program that is not shipped here): a listener that the host's part adds to
// RequestIntegration.
package org.zeroturnaround.javarebel;

public interface RequestListener {
  /** True takes the request over: then it gets no before or finally hook. */
  default boolean rawService(RebelServletContext context, Object request, Object response) {
    return false;
  }

  default void beforeRequest(RebelServletContext context) {
  }

  default void requestFinally(RebelServletContext context) {
  }
}
