// Stand-in for the host agent (a commercial program that is not shipped here): patches the bytecode of a class as it loads.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception;
}
