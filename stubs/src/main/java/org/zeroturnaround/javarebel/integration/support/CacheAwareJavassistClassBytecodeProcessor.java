// Stand-in for the host agent (a commercial program that is not shipped here): the host may cache what such a processor
// makes; this stand-in keeps no cache.
package org.zeroturnaround.javarebel.integration.support;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
}
