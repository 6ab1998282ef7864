// Stand-in for the host agent (a commercial program that is not shipped here): finds class files without loading classes.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
  /** The class file of the named class, or null when there is none. */
  URL getClassResource(String className);
}
