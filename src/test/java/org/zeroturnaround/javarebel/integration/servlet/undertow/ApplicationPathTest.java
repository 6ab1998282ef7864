/*
 * Checks that recompiling the JAX-RS application with a new @ApplicationPath re-maps only the
 * servlet registered for that class. A servlet with another prefix is left alone, and the class
 * stops being watched once the deployment closes. A copy of the source with "api" replaced by
 * "rest" is compiled straight into the class directory. The next request then triggers the reload,
 * and the test checks the redirect, the log line, the mappings, the prefix parameter and path
 * resolution.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import javax.tools.ToolProvider;
import javax.ws.rs.ApplicationPath;

import example.ExampleApplication;
import example.LookupServlet;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.Deployment;
import io.undertow.servlet.api.ServletInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.ReloaderFactory;

class ApplicationPathTest {
  /**
   * The init parameter that holds a servlet's mapping prefix; it is checked again after the
   * re-map.
   */
  private static final String PREFIX = "resteasy.servlet.mapping.prefix";

  @Test
  void changedApplicationPathRemapsOnlyTheAnnotatedServlet(@TempDir File web, @TempDir Path src) throws Exception {
    // mapped otherwise: its prefix is not the application's @ApplicationPath
    ServletInfo other = Servlets.servlet("other", LookupServlet.class).addMapping("/other/*")
        .addInitParam(PREFIX, "/other").addInitParam("jakarta.ws.rs.Application", ExampleApplication.class.getName());
    // The directory the application class was loaded from; the new class file overwrites the old
    // one here, so the original bytes are kept and restored in finally.
    Path classes = Paths.get(ExampleApplication.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    Path classFile = classes.resolve("example/ExampleApplication.class");
    byte[] original = Files.readAllBytes(classFile);
    Path source = Files.writeString(src.resolve("ExampleApplication.java"),
        Files.readString(Paths.get("example/src/main/java/example/ExampleApplication.java")).replace("\"api\"", "\"rest\""));
    String api = Paths.get(ApplicationPath.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    try (TestApp app = new TestApp("/paths", web, other)) {
      Deployment deployment = app.manager.getDeployment();
      String rest = ExampleApplication.class.getName();
      // The RESTEasy servlet is named after the application class; its ServletInfo is kept so its
      // mappings can be read after the reload.
      ServletInfo servlet = deployment.getServlets().getManagedServlet(rest).getServletInfo();
      assertEquals("200 null\nhello from RESTEasy", app.get("/api/hello"));
      // Compiles against the JAX-RS API jar only; zero is the compiler's success code.
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
          "--release", "11", "-cp", api, "-d", classes.toString(), source.toString()));
      // The first request after the change answers with a 307 to the requested URI instead of
      // serving it.
      String log = TestApp.stderrOf(() -> assertEquals("307 /paths/rest/hello\n", app.get("/rest/hello")));
      assertTrue(log.contains("updated @ApplicationPath in example.ExampleApplication to /rest /rest/*"), log);
      assertEquals(Collections.singletonList("/rest/*"), servlet.getMappings());
      assertEquals("/rest", servlet.getInitParams().get(PREFIX));
      assertEquals(rest, deployment.getServletPaths().getServletHandlerByPath("/rest/hello").getServletChain().getManagedServlet().getServletInfo().getName());
      assertNotEquals(rest, deployment.getServletPaths().getServletHandlerByPath("/api/hello").getServletChain().getManagedServlet().getServletInfo().getName());
      assertEquals(Collections.singletonList("/other/*"), deployment.getServlets().getManagedServlet("other").getServletInfo().getMappings());
    } finally {
      // Restores the class file whatever the outcome, so later tests see the api path again.
      Files.write(classFile, original);
    }
    // the watcher left with the deployment: reloading the original path updates nothing
    assertFalse(TestApp.stderrOf(() -> ReloaderFactory.getInstance().reloadChangedClasses()).contains("updated"));
  }
}
