/*
 * Rewrites the bytecode of a class with handleRequest and handleFirstRequest methods so each
 * request passes through RequestIntegrationFactory hooks. process makes the class implement
 * JrHandler, adds jrHandle, which forwards to the class's own next handler, logs each incoming
 * exchange, and swaps the handleRequest calls inside handleFirstRequest for a call to one of this
 * class's static methods, chosen by configuration. That static method runs handleRawRequest first.
 * If the request was answered there, it stops. Otherwise it fires the before hook, runs the
 * original chain through jrHandle, and fires the finally hook.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow.cbp;

import io.undertow.server.HttpServerExchange;

import javax.servlet.http.HttpServletResponse;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelHttpServletResponse;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.servlet.undertow.Log;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;

public class ServletInitialHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    /**
     * Read once when the class loads; when true, process makes every displayStackTraces call in
     * handleFirstRequest yield false.
     */
    private static final boolean testHacks = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
    /**
     * Defaults to false; when true, instrumented classes call handleRequestSynced instead of
     * handleRequest.
     */
    private static final boolean syncRequest = ConfigurationFactory.getInstance().getBoolean("rebel.undertow.sync_request", false);
    /**
     * Static, so one lock is shared by every handleRequestSynced call from every instrumented
     * class; it covers the raw-request and before-hook phase, not the handler itself.
     */
    private static final Object LOCK = new Object();

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the short names in the source strings compiled below, such as
        // LoggerFactory, resolve.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.util.Map");
        cp.importPackage("java.util.HashMap");
        cp.importPackage("java.lang.reflect");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util.MiscUtil");
        // With the interface and the added jrHandle, the static helpers can run the rest of the
        // chain through JrHandler; the compiled body needs the target class to have a field named
        // next.
        ctClass.addInterface(cp.get(JrHandler.class.getName()));
        ctClass.addMethod(CtMethod.make("public void jrHandle(io.undertow.server.HttpServerExchange exchange) {  next.handleRequest(exchange);}", ctClass));
        CtMethod handleRequestMethod = ctClass.getDeclaredMethod(
            "handleRequest",
            cp.get(new String[] {"io.undertow.server.HttpServerExchange"}));
        CtMethod handleFirstRequestMethod = ctClass.getDeclaredMethod("handleFirstRequest");

        // $1 is the HttpServerExchange argument, so each request is traced before the original
        // body runs.
        handleRequestMethod.insertBefore("LoggerFactory.getLogger(\"Undertow\").trace(\"Received request: {} \", String.valueOf($1));");

        if (testHacks) {
            replaceMethodCall(cp, handleFirstRequestMethod, "displayStackTraces", "{  $_ = false;}");
        }

        handleFirstRequestMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // Calls on ServletDebugPageHandler are left alone. The replacement source names
                // exchange, servletContext, request and response, so those names must resolve
                // inside handleFirstRequest or compilation fails.
                if ("handleRequest".equals(m.getMethodName()) && !"io.undertow.servlet.handlers.ServletDebugPageHandler".equals(m.getClassName())) {
                    // Chosen when the class is instrumented, so changing the property later does
                    // not affect classes already processed.
                    String methodName = syncRequest ? "handleRequestSynced" : "handleRequest";
                    m.replace(ServletInitialHandlerCBP.class.getName() + "." + methodName + "(this, exchange, servletContext, request, response);");
                }
            }
        });
    }

    /**
     * Used in handleFirstRequest()
     *
     * Synchronizes requests so that only one request at a time executes before/after hooks/etc when
     * the rebel.undertow.sync_request configuration property is set to true.
     */
    public static void handleRequestSynced(JrHandler handler, HttpServerExchange exchange, Object servletContext,
                                           Object servletRequest, Object servletResponse) throws Throwable {
        // Without a RebelServletContext no hooks run and the request goes straight to the chain.
        if (servletContext instanceof RebelServletContext) {
            RebelServletContext rc = (RebelServletContext) servletContext;
            // Becomes true just before fireBeforeRequest, so a redirected or stolen request never
            // reaches fireRequestFinally, while a failing before hook still does.
            boolean requestFinally = false;
            try {
                Throwable beforeRequestThrow = null;
                // Only the raw-request handling and the before hook run under the lock; the
                // handler runs after it is released.
                synchronized (LOCK) {
                    if (handleRawRequest(servletRequest, servletResponse, rc)) return;
                    try {
                        requestFinally = true; // only call final hook if there was no redirect
                        RequestIntegrationFactory.getInstance().fireBeforeRequest(rc);
                    } catch (Throwable t) {
                        Log.logger.warn("Following error was logged from Undertow internal servlet while executing fireBeforeRequest:");
                        Log.logger.error(t);
                        // The error is kept and rethrown outside the synchronized block, so the
                        // lock is released before the exception propagates.
                        beforeRequestThrow = t;
                    }
                }
                if (beforeRequestThrow != null) {
                    throw beforeRequestThrow;
                }
                try {
                    handler.jrHandle(exchange);
                } catch (Throwable t) {
                    Log.logger.warn("Following error was logged from Undertow internal servlet while executing request:");
                    Log.logger.error(t);
                    throw t;
                }
            } finally {
                if (requestFinally) {
                    RequestIntegrationFactory.getInstance().fireRequestFinally(rc);
                }
            }
        } else {
            handler.jrHandle(exchange);
        }
    }

    /**
     * Used in handleFirstRequest().
     *
     * Inserts before/finally hooks to the request handling chain.
     */
    public static void handleRequest(JrHandler handler, HttpServerExchange exchange, Object servletContext,
                                     Object servletRequest, Object servletResponse) throws Throwable {
        if (servletContext instanceof RebelServletContext) {
            RebelServletContext rc = (RebelServletContext) servletContext;
            try {
                // A true result means the request was already answered or taken, so the chain and
                // both hooks are skipped.
                if (handleRawRequest(servletRequest, servletResponse, rc)) return;
            } finally {
                ServletAddingUtil.exitPotentialRedirect();
            }
            // fireRequestFinally runs even if fireBeforeRequest itself throws, because both calls
            // share this try.
            try {
                RequestIntegrationFactory.getInstance().fireBeforeRequest(rc);
                handler.jrHandle(exchange);
            } catch (Throwable t) {
                Log.logger.warn("Following error was logged from Undertow internal servlet:");
                Log.logger.error(t);
                throw t;
            } finally {
                RequestIntegrationFactory.getInstance().fireRequestFinally(rc);
            }
        } else {
            handler.jrHandle(exchange);
        }
    }

    /**
     * Returns true when the request is answered here with a redirect or a raw-request listener
     * took it. fireRawRequest always runs first, so listeners see the request even when a redirect
     * wins.
     */
    private static boolean handleRawRequest(Object servletRequest, Object servletResponse, RebelServletContext rc) {
        try {
            boolean stealRequest =
                RequestIntegrationFactory.getInstance().fireRawRequest(rc, servletRequest, servletResponse);
            // A redirect happens only when the response is a RebelHttpServletResponse; the request
            // is then cast to RebelHttpServletRequest on that basis.
            boolean redirect = ServletAddingUtil.shouldRedirect() && servletResponse instanceof RebelHttpServletResponse;

            if (redirect) {
                RebelHttpServletResponse resp = (RebelHttpServletResponse) servletResponse;
                RebelHttpServletRequest req = (RebelHttpServletRequest) servletRequest;
                // For example, URI /app/x with query a=1 gives /app/x?a=1, and with no query just
                // /app/x.
                String location =
                    req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : "");
                // 307 asks the client to repeat the same method and body at the same URL.
                resp.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
                resp.setHeader("Location", resp.encodeRedirectURL(location));
                Log.logger.info("Redirecting request as servlets or other such mappings may have changed");
                return true;
            }
            if (stealRequest) {
                return true;
            }

        } finally {
            // Runs even if fireRawRequest throws, so the redirect state is always exited after
            // this check.
            ServletAddingUtil.exitPotentialRedirect();
        }
        return false;
    }

    /**
     * Replaces each call in containerMethod whose method name equals method, whatever its class or
     * signature, with body. A body for a call that returns a value must set $_.
     */
    public static void replaceMethodCall(final ClassPool cp, CtMethod containerMethod, final String method, final String body)
        throws CannotCompileException {
 
        containerMethod.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if (method.equals(m.getMethodName())) {
                    m.replace(body);
                }
            }
        });
    }

}
