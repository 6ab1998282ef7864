// Stand-in for the host agent (a commercial program that is not shipped here): the servlet request as the host knows it.
package org.zeroturnaround.javarebel;

// The host agent makes the servlet container's own class implement this.
public interface RebelHttpServletRequest {
  String getRequestURI();

  String getQueryString();
}
