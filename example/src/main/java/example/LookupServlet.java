/*
 * Prints, one plain-text line each, what the servlet context's resource lookups return for the
 * path given in the query, so added web directories can be checked from a browser.
 */
package example;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** For ?path=P, prints what the ServletContext's four resource lookups return for P. */
public class LookupServlet extends HttpServlet {
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String path = req.getParameter("path");
    ServletContext context = getServletContext();
    resp.setContentType("text/plain");
    PrintWriter out = resp.getWriter();
    try {
      // getResource throws MalformedURLException, an IOException, so the error is printed in place
      // of the URL and the later lookups still run.
      out.println("getResource: " + context.getResource(path));
    } catch (IOException e) {
      out.println("getResource: " + e);
    }
    // A null stream is printed as null, and try-with-resources does not close it.
    try (InputStream in = context.getResourceAsStream(path)) {
      out.println("getResourceAsStream: " + (in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim()));
    }
    out.println("getResourcePaths: " + context.getResourcePaths(path));
    out.println("getRealPath: " + context.getRealPath(path));
  }
}
