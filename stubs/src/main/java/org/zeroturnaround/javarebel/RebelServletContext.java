// Stand-in for the host agent (a commercial program that is not shipped here): the servlet context as the host knows it; the plug-in calls no method on it.
package org.zeroturnaround.javarebel;

// The host agent makes the servlet container's own class implement this.
public interface RebelServletContext {
}
