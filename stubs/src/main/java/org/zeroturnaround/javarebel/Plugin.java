// Stand-in for the host agent (a commercial program that is not shipped here): the plug-in interface.
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

  String getSupportedVersions();

  String getTestedVersions();
}
