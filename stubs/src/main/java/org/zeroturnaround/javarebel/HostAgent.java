// Stand-in for the host agent (a commercial program that is not shipped here): the -javaagent.
// Its argument names plug-in classes, comma-separated; each is enabled when its dependencies are
// found, and the processors it registers patch the classes of those names as they load. Classes
// that directly implement the servlet context, request or response are made to implement the
// host's Rebel types too.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HostAgent implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getLogger("Host");
  private static final String[][] SERVLET_TYPES = {
      {"javax.servlet.ServletContext", RebelServletContext.class.getName()},
      {"javax.servlet.http.HttpServletRequest", RebelHttpServletRequest.class.getName()},
      {"javax.servlet.http.HttpServletResponse", RebelHttpServletResponse.class.getName()}};

  /** Makes a class that directly implements a servlet type implement the host's type for it too. */
  private static final ClassBytecodeProcessor REBEL_TYPES = new JavassistClassBytecodeProcessor() {
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      List<String> interfaces = Arrays.asList(ctClass.getClassFile().getInterfaces());
      for (String[] type : SERVLET_TYPES) {
        if (interfaces.contains(type[0])) {
          ctClass.addInterface(cp.get(type[1]));
        }
      }
    }
  };

  private final ThreadLocal<Boolean> busy = new ThreadLocal<>();

  public static void premain(String args, Instrumentation inst) throws Exception {
    Reloader.instrumentation = inst;
    inst.addTransformer(new HostAgent());
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    for (String name : args == null ? new String[0] : args.split(",")) {
      Plugin plugin = (Plugin) cl.loadClass(name.trim()).getDeclaredConstructor().newInstance();
      boolean enabled = plugin.checkDependencies(cl, className -> cl.getResource(className.replace('.', '/') + ".class"));
      log.info("Plugin {} ({}) is {}", plugin.getName(), plugin.getId(), enabled ? "enabled" : "disabled");
      if (enabled) {
        plugin.preinit();
      }
    }
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (internalName == null || internalName.startsWith("org/zeroturnaround/") || busy.get() != null) {
      return null;
    }
    String className = internalName.replace('/', '.');
    List<ClassBytecodeProcessor> processors = new ArrayList<>(IntegrationFactory.getInstance().getProcessors(className));
    if (new String(bytes, StandardCharsets.ISO_8859_1).contains("javax/servlet/")) {
      processors.add(REBEL_TYPES);
    }
    if (processors.isEmpty()) {
      return null;
    }
    busy.set(Boolean.TRUE);
    try {
      byte[] result = bytes;
      for (ClassBytecodeProcessor processor : processors) {
        try {
          result = processor.process(loader, className, result);
        } catch (Throwable t) {
          log.error("{} failed on {}, the class is left as it was: {}", processor.getClass().getName(), className, t);
        }
      }
      return result;
    } finally {
      busy.remove();
    }
  }
}
