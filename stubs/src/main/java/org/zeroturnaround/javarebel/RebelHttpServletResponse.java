// Stand-in for the host agent (a commercial program that is not shipped here): the servlet response as the host knows it.
package org.zeroturnaround.javarebel;

// The host agent makes the servlet container's own class implement this.
public interface RebelHttpServletResponse {
  void setStatus(int status);

  void setHeader(String name, String value);

  String encodeRedirectURL(String url);
}
