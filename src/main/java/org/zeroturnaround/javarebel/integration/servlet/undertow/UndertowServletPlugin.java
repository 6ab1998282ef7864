/*
 * Registers bytecode processors for Undertow servlet classes with the shared integration instance,
 * and reports the plugin's identity and metadata. The plugin counts as applicable when a class
 * resource for Undertow's DefaultServlet can be found. preinit binds four core classes to their
 * own processors, and binds a group of handler classes to one processor only when trace logging is
 * on.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.DeploymentManagerImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.HandlerCBP;
import org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.ServletContextImplCBP;
import org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.ServletInitialHandlerCBP;
import org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.ServletPathMatchesCBP;

public class UndertowServletPlugin implements Plugin {
  public void preinit() {
    // The plugin's own class loader is passed with every registration below.
    ClassLoader cl = UndertowServletPlugin.class.getClassLoader();
    final Integration integration = IntegrationFactory.getInstance();

    // Each call binds one fully qualified Undertow class name to one new processor instance.
    integration.addIntegrationProcessor(cl, "io.undertow.servlet.core.DeploymentManagerImpl", new DeploymentManagerImplCBP());
    integration.addIntegrationProcessor(cl, "io.undertow.servlet.handlers.ServletInitialHandler", new ServletInitialHandlerCBP());
    integration.addIntegrationProcessor(cl, "io.undertow.servlet.spec.ServletContextImpl", new ServletContextImplCBP());
    integration.addIntegrationProcessor(cl, "io.undertow.servlet.handlers.ServletPathMatches", new ServletPathMatchesCBP());

    // request tracing in the handler chain, only when trace logging is enabled
    if (LoggerFactory.getInstance().isTraceEnabled()) {
      // One HandlerCBP instance serves all eleven handler class names. The trace check runs once,
      // when preinit runs, so turning trace on afterwards adds no registration.
      integration.addIntegrationProcessor(cl,
          new String[] {"io.undertow.servlet.handlers.security.ServletSecurityRoleHandler",
              "io.undertow.servlet.handlers.security.ServletAuthenticationConstraintHandler",
              "io.undertow.servlet.handlers.security.ServletConfidentialityConstraintHandler",
              "io.undertow.servlet.handlers.security.ServletFormAuthenticationHandler",
              "io.undertow.servlet.handlers.security.ServletSecurityConstraintHandler",
              "io.undertow.servlet.handlers.security.SSLInformationAssociationHandler",
              "io.undertow.servlet.handlers.security.CachedAuthenticatedSessionHandler",
              "io.undertow.servlet.handlers.ServletDispatchingHandler",
              "io.undertow.servlet.handlers.SessionRestoringHandler",
              "io.undertow.servlet.handlers.ServletHandler",
              "io.undertow.servlet.handlers.FilterHandler"
          },
          new HandlerCBP());
    }
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // The lookup goes only through crs, and any non-null resource counts as present.
    return crs.getClassResource("io.undertow.servlet.handlers.DefaultServlet") != null;
  }

  @Override
  public String getAuthor() {
    // No author is reported; getWebsite likewise returns null.
    return null;
  }

  @Override
  public String getDescription() {
    // The description is an HTML list-item fragment.
    return "<li>Undertow integration with JRebel</li>";
  }

  @Override
  public String getId() {
    return "undertow_servlet_plugin";
  }

  @Override
  public String getName() {
    return "Undertow Servlet plugin";
  }

  @Override
  public String getWebsite() {
    return null;
  }

  @Override
  public String getSupportedVersions() {
    // The supported and tested versions are the same single value.
    return "8.0.0";
  }

  @Override
  public String getTestedVersions() {
    return "8.0.0";
  }
}
