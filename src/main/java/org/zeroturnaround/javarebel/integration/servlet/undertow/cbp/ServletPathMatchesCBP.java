/*
 * Patches a class that has a pathMatchCache field so the cache is dropped after files change. The
 * constructor gains a FileMonitorAdapter watching the resource manager root recursively, and
 * getServletHandlerByPath clears the cache whenever that adapter reports dirty. Classes without
 * the field are left unchanged.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Clears the path match cache when files under the resource manager root change,
 * checked on each call to getServletHandlerByPath().
 */
public class ServletPathMatchesCBP extends CacheAwareJavassistClassBytecodeProcessor {
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // The code inserted below refers to pathMatchCache, so classes without it are skipped.
        if (!JavassistUtil.hasDeclaredField(ctClass, "pathMatchCache")) return;

        cp.importPackage("org.zeroturnaround.javarebel.LoggerFactory");
        cp.importPackage("io.undertow.server.handlers.resource");
        cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

        ctClass.addField(CtField.make("private final FileMonitorAdapter adapter;", ctClass));

        // Only the first declared constructor is patched. The inserted code runs after its body
        // and reads the class's resourceManager field. When the root is null, nothing is watched
        // and only a message is logged.
        ctClass.getDeclaredConstructors()[0].insertAfter(
                "adapter = new FileMonitorAdapter();" +
                "Resource r = resourceManager.getResource(\"/\");" +
                "if (r != null) {" +
                "  if (r.getResourceManagerRoot() == null) {" +
                "    LoggerFactory.getLogger(\"Undertow\").info(\"Cannot monitor resource {}, root is null\", " +
                " r);" +
                "  } else {" +
                "    adapter.addRecursiveDir(r.getResourceManagerRoot());" +
                "  }" +
                "}");

        // The cache is cleared before the lookup runs, so the lookup fills it again from the
        // current mappings.
        ctClass.getDeclaredMethod("getServletHandlerByPath").insertBefore(
                "if (adapter.isDirty()) {" +
                "  pathMatchCache.clear();" +
                "}");
    }
}
