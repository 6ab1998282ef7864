package org.zeroturnaround.javarebel.integration.servlet.undertow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import example.ExampleApp;
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.ServletInfo;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;

/** The example's deployment with a hook-noting servlet and any others, served on a free port. */
class TestApp implements AutoCloseable {
  /** What the request hooks and the servlet saw, in order. */
  static final List<String> CALLS = new CopyOnWriteArrayList<>();
  /** When set, each note says whether this lock was held. */
  static Object lock;

  /** Notes each hook; for ?steal the raw hook takes the request, for ?move it marks a redirect. */
  static final RequestListener LISTENER = new RequestListener() {
    public boolean rawService(RebelServletContext context, Object request, Object response) {
      note("raw");
      String query = ((RebelHttpServletRequest) request).getQueryString();
      if ("move".equals(query)) {
        ServletAddingUtil.markRedirect();
      }
      return "steal".equals(query);
    }

    public void beforeRequest(RebelServletContext context) {
      note("before");
    }

    public void requestFinally(RebelServletContext context) {
      note("finally");
    }
  };

  final DeploymentManager manager;
  private final Undertow server;
  private final String base;

  TestApp(String contextPath, File webDir, ServletInfo... servlets) throws ServletException {
    ServletInfo[] all = Arrays.copyOf(servlets, servlets.length + 1);
    all[servlets.length] = Servlets.servlet("hook", HookServlet.class).addMapping("/hook");
    manager = ExampleApp.deploy(contextPath, webDir, all);
    server = ExampleApp.serve(0, contextPath, manager);
    base = "http://localhost:" + ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort() + contextPath;
  }

  static void note(String call) {
    CALLS.add(lock != null && Thread.holdsLock(lock) ? call + " locked" : call);
  }

  /** GET without following redirects: "status location", a line break and the body. */
  String get(String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    int status = connection.getResponseCode();
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    return status + " " + connection.getHeaderField("Location") + "\n" + body;
  }

  @Override
  public void close() throws ServletException {
    server.stop();
    manager.stop();
    manager.undeploy();
  }

  interface Action {
    void run() throws Exception;
  }

  /** What was printed on stderr, where the host's loggers write, while the action ran. */
  static String stderrOf(Action action) throws Exception {
    PrintStream old = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setErr(new PrintStream(out, true));
    try {
      action.run();
    } finally {
      System.setErr(old);
    }
    return out.toString();
  }

  /** Notes its call, and throws for ?fail. */
  public static class HookServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
      note("servlet");
      if ("fail".equals(req.getQueryString())) {
        throw new ServletException("failing as asked");
      }
      resp.getWriter().print("ok");
    }
  }
}
