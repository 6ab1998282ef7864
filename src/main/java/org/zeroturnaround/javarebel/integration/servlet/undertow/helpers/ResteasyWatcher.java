/*
 * Keeps a RESTEasy servlet's URL mapping in line with the application class's ApplicationPath
 * annotation across class reloads. onDeploy scans servlets that carry the prefix init parameter
 * and loads the application class named by the jakarta or javax init parameter. It registers a
 * watcher only when the annotation's path already matches both the prefix and the servlet's single
 * mapping. Each watcher is added as a reload listener and to the caller's list, which onUndeploy
 * walks to remove them. When the annotation changes to a new prefix, the watcher rewrites the
 * mapping and init parameter, then invalidates the deployment's servlet paths.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow.helpers;

import io.undertow.servlet.api.Deployment;
import io.undertow.servlet.api.ServletInfo;
import io.undertow.servlet.handlers.ServletHandler;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class ResteasyWatcher implements ClassEventListener {
    private static final String APPLICATION_KEY_JAKARTA = "jakarta.ws.rs.Application";
    private static final String APPLICATION_KEY_JAVAX = "javax.ws.rs.Application";
    private static final String PREFIX_KEY = "resteasy.servlet.mapping.prefix";
    private static final String APPLICATION_PATH_CLASS_JAKARTA = "jakarta.ws.rs.ApplicationPath";
    private static final String APPLICATION_PATH_CLASS_JAVAX = "javax.ws.rs.ApplicationPath";
    private static final Logger log = LoggerFactory.getLogger("Undertow-RestEasy");

    private final Class<?> application;
    private final ServletInfo servlet;
    private final Deployment deployment;

    public ResteasyWatcher(Class<?> application, ServletInfo servlet, Deployment deployment) {
        this.application = application;
        this.servlet = servlet;
        this.deployment = deployment;
    }

    public int priority() {
        return 1000;
    }

    public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
        // Reloads that do not touch annotations leave the mapping alone.
        if (!changeTypes.contains(ChangeType.ANNOTATION)) return;
        String prefix = getPrefix(getAnnotatedPath(application));
        if (prefix != null && !prefix.equals(servlet.getInitParams().get(PREFIX_KEY))) {
            updateServlet(prefix, getPattern(prefix));
        }
    }

    private void updateServlet(String prefix, String pattern) throws Exception {
        // Changes the list in the servlet's mappings field in place, read by reflection and cast
        // to List of String.
        List<String> mappings = (List<String>) ReflectionUtil.getFieldValue(servlet, "mappings");
        mappings.clear();
        mappings.add(pattern);
        servlet.addInitParam(PREFIX_KEY, prefix);
        // Invalidating the servlet paths lets path matching pick up the new pattern.
        deployment.getServletPaths().invalidate();
        log.info("updated @ApplicationPath in {} to {} {}", new Object[] {application.getName(), prefix, pattern});
    }

    public static void onDeploy(Deployment deployment, List<ResteasyWatcher> watcherList) {
        for (ServletHandler handler : deployment.getServlets().getServletHandlers().values()) {
            ServletInfo servlet = handler.getManagedServlet().getServletInfo();
            try {
                String initParamPath = servlet.getInitParams().get(PREFIX_KEY);
                if (initParamPath == null) {
                    // not a resteasy servlet
                    continue;
                }
                // The jakarta key is tried first, and javax only when it is absent; a class that
                // cannot be loaded throws, which the catch below logs.
                Class<?> app = loadApplication(servlet.getInitParams().get(APPLICATION_KEY_JAKARTA));
                if (app == null) app = loadApplication(servlet.getInitParams().get(APPLICATION_KEY_JAVAX));
                if (app == null) continue;
                // Only servlets whose mapping came from the annotation are watched, so a mapping
                // set another way is not overwritten.
                if (isMappedByAnnotation(app, servlet, initParamPath)) {
                    ResteasyWatcher watcher = new ResteasyWatcher(app, servlet, deployment);
                    ReloaderFactory.getInstance().addClassReloadListener(app, WeakUtil.weak(watcher));
                    watcherList.add(watcher);
                }
            } catch (Throwable e) {
                // A failure for one servlet is logged and the loop goes on to the next.
                log.warn("Not updating resteasy mappings for servlet " + servlet.getName(), e);
            }
        }
    }

    public static void onUndeploy(Deployment deployment, List<ResteasyWatcher> watcherList) {
        for (ResteasyWatcher watcher : watcherList) {
            ReloaderFactory.getInstance().removeClassReloadListener(watcher);
        }
        watcherList.clear();
    }

    private static Class<?> loadApplication(String className) throws ClassNotFoundException {
        if (className == null) return null;
        // Uses the calling thread's context class loader.
        return Thread.currentThread().getContextClassLoader().loadClass(className);
    }

    private static boolean isMappedByAnnotation(Class<?> application, ServletInfo servlet, String initParamPath) throws Exception {
        String prefix = getPrefix(getAnnotatedPath(application));
        if (prefix == null || !prefix.equals(initParamPath)) return false;
        List<String> mappings = servlet.getMappings();
        return mappings.size() == 1 && getPattern(prefix).equals(mappings.get(0));
    }

    private static String getPrefix(String path) throws UnsupportedEncodingException {
        if (path == null) return null;
        // The path is trimmed, URL-decoded and given a leading slash: " my%20api " becomes "my
        // api" and then "/my api". URLDecoder also turns + into a space.
        String pathValue = URLDecoder.decode(path.trim(), "UTF-8");
        return pathValue.startsWith("/") ? pathValue : "/" + pathValue;
    }

    private static String getPattern(String path) {
        return path.endsWith("/") ? path + "*" : path + "/*";
    }

    private static String getAnnotatedPath(Class<?> application) {
        try {
            for (Annotation annotation : application.getAnnotations()) {
                // Matching on the annotation type's name handles both the jakarta and javax
                // variants without linking to either. The first match's value is read by
                // reflection, and any failure is logged and gives null.
                if (annotation.annotationType().getName().equals(APPLICATION_PATH_CLASS_JAKARTA) ||
                        annotation.annotationType().getName().equals(APPLICATION_PATH_CLASS_JAVAX)) {
                    return (String) annotation.annotationType().getMethod("value").invoke(annotation);
                }
            }
            return null;
        } catch (Exception e) {
            log.error("failed to read ApplicationPath value", e);
            return null;
        }
    }

}
