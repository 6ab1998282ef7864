/*
 * The trace statement is compiled from source text: the handler's class name is fixed into the
 * message when the class is patched, and the exchange fills the {} placeholder on each request.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds trace logging of each request to the handler's handleRequest method.
 */
public class HandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
	private static final String LOGGER = "LoggerFactory.getLogger(\"Undertow\")";
	public void process(final ClassPool cp, final ClassLoader classLoader, final CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		// Looked up by exact parameter type; Javassist throws NotFoundException if the class
		// declares no such overload.
		CtMethod method = ctClass.getDeclaredMethod("handleRequest", cp.get(new String[]{"io.undertow.server.HttpServerExchange"}));
		method.insertBefore(LOGGER + ".trace(\"Request handled by " + ctClass.getName() + " | {}\", exchange);");
	}
	
}
