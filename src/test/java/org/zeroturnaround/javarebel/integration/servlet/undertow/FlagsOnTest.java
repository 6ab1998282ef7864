/*
 * Checks the effect of request synchronisation, test hacks and trace logging on the example
 * deployment. The raw and before hooks run while a lock is held, and a failing servlet gets a bare
 * 500. Requests, the chosen handlers and resource lookups are traced to stderr. The lock is read
 * by reflection from the request-handler processor, so each hook note records whether it was held.
 */
package org.zeroturnaround.javarebel.integration.servlet.undertow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.servlet.undertow.cbp.ServletInitialHandlerCBP;

/** Run in a JVM of its own with trace logging, rebel.enable_test_hacks and rebel.undertow.sync_request on. */
class FlagsOnTest {
  @TempDir
  static File web;
  static TestApp app;

  @BeforeAll
  static void start() throws Exception {
    app = new TestApp("/flags", web);
    RequestIntegrationFactory.getInstance().addRequestListener(TestApp.LISTENER);
    // LOCK is private and static, so it is read reflectively; once TestApp.lock is set, note
    // appends "locked" whenever the calling thread holds it.
    Field lock = ServletInitialHandlerCBP.class.getDeclaredField("LOCK");
    lock.setAccessible(true);
    TestApp.lock = lock.get(null);
  }

  @AfterAll
  static void stop() throws Exception {
    RequestIntegrationFactory.getInstance().removeRequestListener(TestApp.LISTENER);
    app.close();
  }

  @BeforeEach
  void clearCalls() {
    // CALLS is static and shared, so it is emptied before each test.
    TestApp.CALLS.clear();
  }

  @Test
  void syncedRequestsRunRawAndBeforeHooksUnderTheLock() throws Exception {
    app.get("/hook");
    // The servlet and the finally hook run after the lock is released.
    assertEquals(Arrays.asList("raw locked", "before locked", "servlet", "finally"), TestApp.CALLS);

    TestApp.CALLS.clear();
    app.get("/hook?steal");
    // When the raw hook takes the request, nothing after it runs.
    assertEquals(Arrays.asList("raw locked"), TestApp.CALLS);
  }

  @Test
  void testHacksGiveAPlain500() throws Exception {
    String failed = app.get("/hook?fail");
    assertTrue(failed.startsWith("500"), failed);
    // The default error page's text is missing here, whereas RequestTest expects it without the
    // flag.
    assertFalse(failed.contains("Error processing request"), failed);
    assertEquals(Arrays.asList("raw locked", "before locked", "servlet", "finally"), TestApp.CALLS);
  }

  @Test
  void traceLogsRequestsHandlersAndLookups() throws Exception {
    File traced = new File(web, "traced.txt");
    Files.writeString(traced.toPath(), "traced");
    ServletContext context = app.manager.getDeployment().getServletContext();
    String log = TestApp.stderrOf(() -> {
      app.get("/hook");
      context.getResource("/traced.txt");
      context.getRealPath("/traced.txt");
    });
    assertTrue(log.contains("[Undertow] TRACE Received request: HttpServerExchange{ GET /flags/hook}"), log);
    assertTrue(log.contains("[Undertow] TRACE Request handled by io.undertow.servlet.handlers.ServletHandler | "), log);
    // The same file is traced twice, as a URI for getResource and as a plain path for getRealPath.
    assertTrue(log.contains("[Undertow] TRACE returning " + traced.toURI()), log);
    assertTrue(log.contains("[Undertow] TRACE returning " + traced), log);
  }
}
