package example;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.servlet.ServletException;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.ServletContainerInitializerInfo;
import io.undertow.servlet.api.ServletInfo;
import org.jboss.resteasy.plugins.servlet.ResteasyServletInitializer;
import org.zeroturnaround.javarebel.integration.servlet.undertow.UndertowRegistry;

/**
 * The example: a servlet app deployed at /app on embedded Undertow, as an app server would do it,
 * with an extra web-resource directory registered for it the way another integration would.
 * Arguments: port (8080), web directory (example/web), extra directory (example/extra).
 */
public class ExampleApp {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    File web = new File(args.length > 1 ? args[1] : "example/web");
    File extra = new File(args.length > 2 ? args[2] : "example/extra");
    UndertowRegistry.addWebResource("/app", extra.toURI().toURL());
    DeploymentManager manager = deploy("/app", web);
    Undertow server = serve(port, "/app", manager);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      server.stop();
      try {
        manager.stop();
      } catch (ServletException e) {
        e.printStackTrace();
      }
      manager.undeploy();
    }));
    System.err.println("Serving http://localhost:" + port + "/app/lookup?path=/extra.txt and /app/api/hello");
  }

  /** Deploys the app at the context path, serving the web directory's files, with any extra servlets. */
  public static DeploymentManager deploy(String contextPath, File webDir, ServletInfo... servlets) {
    DeploymentInfo info = Servlets.deployment()
        .setClassLoader(ExampleApp.class.getClassLoader())
        .setContextPath(contextPath)
        .setDeploymentName(contextPath)
        .setResourceManager(new PathResourceManager(webDir.toPath()))
        .addWelcomePage("index.html")
        .addServlet(Servlets.servlet("lookup", LookupServlet.class).addMapping("/lookup"))
        .addServlets(servlets)
        .addServletContainerInitializer(new ServletContainerInitializerInfo(ResteasyServletInitializer.class,
            new HashSet<>(Arrays.asList(ExampleApplication.class, HelloResource.class))));
    DeploymentManager manager = Servlets.defaultContainer().addDeployment(info);
    manager.deploy();
    return manager;
  }

  /** Starts the deployment and serves it on localhost; port 0 takes a free port. */
  public static Undertow serve(int port, String contextPath, DeploymentManager manager) throws ServletException {
    Undertow server = Undertow.builder()
        .addHttpListener(port, "localhost")
        .setHandler(Handlers.path().addPrefixPath(contextPath, manager.start()))
        .build();
    server.start();
    return server;
  }
}
