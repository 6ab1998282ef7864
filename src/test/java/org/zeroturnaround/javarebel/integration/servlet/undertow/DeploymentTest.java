/*
 * Checks the deployment life cycle under the agent. Deploying patches Undertow's servlet context
 * and dispatcher with the added types, and the plug-in reports itself disabled when Undertow
 * cannot be found. Deploying and undeploying add and remove the context both in the host's list
 * and in UndertowRegistry. The registry binds objects that waited for a context, and a second
 * deployment on the same path leaves the first context in place.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

import example.ExampleApp;
import io.undertow.servlet.api.DeploymentManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.JrHandler;

class DeploymentTest {
  @TempDir
  File web;

  @Test
  void activationPatchesUndertowAndNeedsIt() throws Exception {
    DeploymentManager manager = ExampleApp.deploy("/activation", web);
    assertInstanceOf(JrServletContextImpl.class, manager.getDeployment().getServletContext());
    assertInstanceOf(RebelServletContext.class, manager.getDeployment().getServletContext());
    assertInstanceOf(JrHandler.class, manager.getDeployment().getServletDispatcher());
    manager.undeploy();

    // Reuses this JVM's own -javaagent argument; get() fails the test if there is none.
    String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
        .filter(arg -> arg.startsWith("-javaagent:")).findFirst().get();
    Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
    // A child JVM with only the plug-in's own classes on its class path, so its dependency check
    // fails; -version makes it exit right after the agent's start-up log.
    Process process = new ProcessBuilder(java.toString(), agent, "-cp", "target/classes", "-version")
        .redirectErrorStream(true).start();
    // redirectErrorStream puts the agent's stderr log lines into this output.
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(out.contains("Plugin Undertow Servlet plugin (undertow_servlet_plugin) is disabled"), out);
  }

  @Test
  void deployRegistersTheContextAndUndeployRemovesIt() throws Exception {
    // Registered before deploying, so the test can see that undeploy clears the web resources as
    // well.
    UndertowRegistry.addWebResource("/deploy", web.toURI().toURL());
    DeploymentManager manager = ExampleApp.deploy("/deploy", web);
    RebelServletContext context = (RebelServletContext) manager.getDeployment().getServletContext();
    assertTrue(ServletIntegrationFactory.getInstance().getServletContexts().contains(context));
    assertSame(context, UndertowRegistry.getContext("/deploy", this));

    manager.undeploy();
    assertFalse(ServletIntegrationFactory.getInstance().getServletContexts().contains(context));
    assertNull(UndertowRegistry.getContext("/deploy", this));
    assertTrue(UndertowRegistry.getWebResources("/deploy").isEmpty());
  }

  /**
   * Holds the field that the registry fills in for an object which asked for a context before any
   * existed.
   */
  static class Waiting {
    WeakReference<?> _jrContext;
  }

  @Test
  void registryBindsWaitingObjectsAndKeepsOneContextAnId() throws Exception {
    Waiting waiting = new Waiting();
    // The id has no leading slash, yet it matches the context deployed at /registry, as the later
    // lookup shows.
    assertNull(UndertowRegistry.getContext("registry", waiting));
    DeploymentManager first = ExampleApp.deploy("/registry", web);
    ServletContext context = first.getDeployment().getServletContext();
    assertSame(context, waiting._jrContext.get());

    DeploymentManager[] second = new DeploymentManager[1];
    // The one-element array lets the lambda hand back the second manager; the duplicate id is
    // logged and the first context stays registered.
    String log = TestApp.stderrOf(() -> second[0] = ExampleApp.deploy("/registry", web));
    assertTrue(log.contains("ContextMap already contains id =  '/registry'"), log);
    assertSame(context, UndertowRegistry.getContext("registry", null));

    first.undeploy();
    // Undeploying the first deployment sets the waiting object's field back to null, although the
    // second is still deployed.
    assertNull(waiting._jrContext);
    second[0].undeploy();
  }
}
