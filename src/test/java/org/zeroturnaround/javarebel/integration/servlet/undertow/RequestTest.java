/*
 * Exercises requests and lookups with the default flags. Directories registered for a context are
 * searched before the deployment's own files, and the listener's hooks run around the servlet in
 * order. A marked redirect answers with a 307, and a welcome file written after start is served.
 * One app is shared by all tests, with CALLS cleared before each.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;

class RequestTest {
  @TempDir
  static Path web;
  static TestApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new TestApp("/requests", web.toFile());
    RequestIntegrationFactory.getInstance().addRequestListener(TestApp.LISTENER);
  }

  @AfterAll
  static void stop() throws Exception {
    RequestIntegrationFactory.getInstance().removeRequestListener(TestApp.LISTENER);
    app.close();
  }

  @BeforeEach
  void clearCalls() {
    TestApp.CALLS.clear();
  }

  @Test
  void lookupsServeAddedDirectoryFirstThenTheDeployment(@TempDir Path extra) throws Exception {
    Files.writeString(extra.resolve("added.txt"), "added");
    Files.writeString(web.resolve("own.txt"), "own");
    // Registered before deploying, under the id without a slash, for the context at /lookups.
    UndertowRegistry.addWebResource("lookups", extra.toUri().toURL());
    try (TestApp lookups = new TestApp("/lookups", web.toFile())) {
      ServletContext context = lookups.manager.getDeployment().getServletContext();
      assertEquals(extra.resolve("added.txt").toUri().toURL(), context.getResource("/added.txt"));
      assertEquals("added", read(context.getResourceAsStream("/added.txt")));
      // The root listing has only the added file and not own.txt, so the added directory's listing
      // is returned on its own.
      assertEquals(Collections.singleton("/added.txt"), context.getResourcePaths("/"));
      assertEquals(extra.resolve("added.txt").toString(), context.getRealPath("/added.txt"));

      // own.txt is missing from the added directory, so these lookups fall through to the
      // deployment's files.
      assertEquals(web.resolve("own.txt").toUri().toURL(), context.getResource("/own.txt"));
      assertEquals("own", read(context.getResourceAsStream("/own.txt")));
      assertEquals(web.resolve("own.txt").toString(), context.getRealPath("/own.txt"));
    }
  }

  private static String read(InputStream in) throws Exception {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void hooksRunAroundTheServletWithoutTraceLines() throws Exception {
    String log = TestApp.stderrOf(() -> assertEquals("200 null\nok", app.get("/hook")));
    assertEquals(Arrays.asList("raw", "before", "servlet", "finally"), TestApp.CALLS);
    // With trace off, none of the request trace lines are printed.
    assertFalse(log.contains("Received request") || log.contains("Request handled by"), log);

    TestApp.CALLS.clear();
    app.get("/hook?steal");
    assertEquals(Arrays.asList("raw"), TestApp.CALLS);

    TestApp.CALLS.clear();
    String failed = app.get("/hook?fail");
    // The servlet's exception yields a 500 with Undertow's error text, and the finally hook still
    // runs.
    assertTrue(failed.startsWith("500") && failed.contains("Error processing request"), failed);
    assertEquals(Arrays.asList("raw", "before", "servlet", "finally"), TestApp.CALLS);
  }

  @Test
  void changedMappingsRedirectToTheSameUri() throws Exception {
    // markRedirect in the raw hook answers with a 307 to the same URI and query, and the servlet
    // is never reached.
    assertEquals("307 /requests/hook?move\n", app.get("/hook?move"));
    assertEquals(Arrays.asList("raw"), TestApp.CALLS);
  }

  @Test
  void addedWelcomeFileIsServedOnTheNextRequest() throws Exception {
    Files.createDirectory(web.resolve("docs"));
    // A directory with no welcome file is refused with 403, and it is served once index.html is
    // written, with no redeploy.
    assertTrue(app.get("/docs/").startsWith("403"));
    Files.writeString(web.resolve("docs/index.html"), "welcome");
    assertEquals("200 null\nwelcome", app.get("/docs/"));
  }
}
